package com.valtenor.sdk;

/**
 * NOT_DETERMINED also covers a missing context and a failed permission check.
 */
public enum BCLocationManager$BCAuthorizationStatus {
    AUTHORIZED,
    NOT_DETERMINED
}

package com.valtenor.sdk;

/**
 * Holder for the singleton instance of {@link com.valtenor.sdk.ServiceLocator}
 */
class InstanceHolder {
    /**
     * Built when this class is first initialized. Class initialization runs once, so every caller
     * shares this locator.
     */
    static final ServiceLocator instance = new ServiceLocator();
}

package com.valtenor.sdk;

/**
 * HIGH events go to the front of the queue and use the 10-minute post limit. NORMAL events go to
 * the back with the 60-minute limit.
 */
public enum BCEventManager$BCEventPriority {
    BC_EVENT_PRIORITY_NORMAL,
    BC_EVENT_PRIORITY_HIGH
}

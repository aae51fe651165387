package com.valtenor.sdk;

/**
 * Declaration order fixes ordinal(): INCOMPLETE 0, TRIGGERED 1, EXPIRED 2.
 */
public enum BCTriggeredEvent$BCTriggerState
{
    BC_TRIGGER_STATE_INCOMPLETE,
    BC_TRIGGER_STATE_TRIGGERED,
    BC_TRIGGER_STATE_EXPIRED
}

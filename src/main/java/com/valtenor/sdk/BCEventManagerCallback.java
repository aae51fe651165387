package com.valtenor.sdk;

/**
 * Callback used to receive the events of a trigger monitored by the BCEventManager.
 */
public interface BCEventManagerCallback {
    /**
     * Informs the delegate that a monitored trigger's filters matched a ranging result.
     *
     * @param triggeredEvent The triggered event, with its filtered micro location
     */
    void onTriggeredEvent(BCTriggeredEvent triggeredEvent);
}

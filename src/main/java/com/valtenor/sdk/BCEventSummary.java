/*
 * The class does no checking: every setter accepts null, the count included. A new summary starts
 * at 0, but after setTriggeredCount(null) getTriggeredCount returns null.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * How often one event has fired, and when first and last. LocalStorageManager keeps one row per
 * event identifier. The count starts at 0.
 */
class BCEventSummary {

    private String eventIdentifier;
    private String eventName;
    private Integer triggeredCount = 0;
    /**
     * Both dates stay null until set, and nothing keeps firstTriggeredAt at or before
     * lastTriggeredAt.
     */
    private Date firstTriggeredAt;
    private Date lastTriggeredAt;

    /**
     * A copy with the same values; the dates are shared.
     */
    public BCEventSummary copy() {
        BCEventSummary summary = new BCEventSummary();
        summary.setEventIdentifier(eventIdentifier);
        summary.setEventName(eventName);
        // Sharing the boxed count leaks no changes: Integer is immutable, and setTriggeredCount on
        // either object replaces only that object's field.
        summary.setTriggeredCount(triggeredCount);
        // Date is mutable, so a setTime on this date, through either summary, shows in both.
        summary.setFirstTriggeredAt(firstTriggeredAt);
        summary.setLastTriggeredAt(lastTriggeredAt);
        return summary;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public String getEventName() {
        return eventName;
    }

    public Date getFirstTriggeredAt() {
        return firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return lastTriggeredAt;
    }

    public Integer getTriggeredCount() {
        return triggeredCount;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        this.firstTriggeredAt = firstTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        this.lastTriggeredAt = lastTriggeredAt;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        this.triggeredCount = triggeredCount;
    }
}

/*
 * Records how one event was triggered: the event, its first and last trigger times, the
 * micro-location it was filtered on, a trigger state and a count. Every field starts null and
 * changes only through its setter.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCTriggeredEvent
{
    private BCEvent mEvent;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;
    private BCMicroLocation mFilteredMicroLocation;
    private BCTriggeredEvent.BCTriggerState mTriggerState;
    /**
     * Boxed, so the count is null until set rather than 0.
     */
    private Integer mTriggeredCount;

    public BCTriggeredEvent()
    {
    }

    public BCEvent getEvent()
    {
        return mEvent;
    }

    public BCMicroLocation getFilteredMicroLocation()
    {
        return mFilteredMicroLocation;
    }

    public Date getFirstTriggeredAt()
    {
        return mFirstTriggeredAt;
    }

    public Date getLastTriggeredAt()
    {
        return mLastTriggeredAt;
    }

    public BCTriggeredEvent.BCTriggerState getTriggerState()
    {
        return mTriggerState;
    }

    public Integer getTriggeredCount()
    {
        return mTriggeredCount;
    }

    public void setEvent(BCEvent event)
    {
        mEvent = event;
    }

    public void setFilteredMicroLocation(BCMicroLocation microLocation)
    {
        mFilteredMicroLocation = microLocation;
    }

    public void setFirstTriggeredAt(Date date)
    {
        mFirstTriggeredAt = date;
    }

    public void setLastTriggeredAt(Date date)
    {
        mLastTriggeredAt = date;
    }

    public void setTriggerState(BCTriggeredEvent.BCTriggerState triggerState)
    {
        mTriggerState = triggerState;
    }

    public void setTriggeredCount(Integer triggeredCount)
    {
        mTriggeredCount = triggeredCount;
    }

    /**
     * Three states with no attached values; unlike BCZoneState, these constants carry no numeric
     * code or display name, so only name() and ordinal() identify them.
     */
    public enum BCTriggerState
    {
        BC_TRIGGER_STATE_INCOMPLETE,
        BC_TRIGGER_STATE_TRIGGERED,
        BC_TRIGGER_STATE_EXPIRED
    }
}

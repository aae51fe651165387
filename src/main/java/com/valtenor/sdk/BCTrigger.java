/*
 * Describes an event trigger by identifier, display name, a list of event filters, an optional
 * validity window and a repeat count. The class only stores these values; nothing here evaluates
 * the filters or the time window.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BCTrigger
{
    private String mEventIdentifier;
    private String mEventName;
    private List mFilters;
    private Date mExpiresAt;
    private Date mValidFrom;
    private int mRepeatCount;

    public BCTrigger()
    {
        // A random UUID string serves as both identifier and name, so each trigger built this way
        // gets a distinct identifier.
        mEventName = mEventIdentifier = UUID.randomUUID().toString();
        // With a synchronized list, single addFilter and clearFilters calls from different threads
        // are serialized.
        mFilters = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Keeps the caller's list itself rather than a copy, so addFilter and clearFilters change that
     * list. Passing a null list makes those calls throw NullPointerException.
     */
    public BCTrigger(String eventIdentifier, List filters)
    {
        mEventIdentifier = eventIdentifier;
        mEventName = eventIdentifier;
        mFilters = filters;
    }

    public void addFilter(BCEventFilter eventFilter)
    {
        mFilters.add(eventFilter);
    }

    public void clearFilters()
    {
        mFilters.clear();
    }

    public String getEventIdentifier()
    {
        return mEventIdentifier;
    }

    public String getEventName()
    {
        return mEventName;
    }

    public Date getExpiresAt()
    {
        return mExpiresAt;
    }

    /**
     * Returns the live list. When it is the synchronized list from the no-argument constructor,
     * iteration still needs the caller to lock on the list.
     */
    public List getFilters()
    {
        return mFilters;
    }

    public int getRepeatCount()
    {
        return mRepeatCount;
    }

    public Date getValidFrom()
    {
        return mValidFrom;
    }

    public void setEventIdentifier(String eventIdentifier)
    {
        mEventIdentifier = eventIdentifier;
    }

    public void setEventName(String eventName)
    {
        mEventName = eventName;
    }

    public void setExpiresAt(Date expiresAt)
    {
        mExpiresAt = expiresAt;
    }

    public void setFilters(List filters)
    {
        mFilters = filters;
    }

    public void setRepeatCount(int repeatCount)
    {
        mRepeatCount = repeatCount;
    }

    public void setValidFrom(Date validFrom)
    {
        mValidFrom = validFrom;
    }
}

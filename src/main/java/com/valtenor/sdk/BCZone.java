/*
 * Tracks one zone's presence: its id, a copy of its site, a state of unknown, inside or outside,
 * the entry, exit and re-entry times, the last time beacons were ranged in it, and an entry
 * counter. Every method of the zone is synchronized on the instance, so each single read or write
 * is atomic. A read followed by a write through separate calls is not atomic.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCZone
{
    private static final String TAG = BCZone.class.getSimpleName();

    private String zoneId;
    private BCSite zoneSite;
    /**
     * Stays UNKNOWN until setZoneState is called.
     */
    private BCZone.BCZoneState zoneState = BCZone.BCZoneState.BC_ZONE_STATE_UNKNOWN;
    private boolean bPrefixLocationEventIdWithSiteName;
    private Date enteredZoneAt;
    private Date exitedZoneAt;
    private Date reenteredZoneAt;
    private Date lastRangedBeaconsInZoneAt;
    /**
     * Starts at 0 and moves one step at a time through increaseEntryCount and decreaseEntryCount.
     * There is no lower bound, so one decrease on a new zone gives -1.
     */
    private Integer entryCount = 0;

    public BCZone()
    {   }

    public synchronized void decreaseEntryCount()
    {
        // The decrement unboxes, subtracts and reboxes the Integer; synchronization keeps
        // concurrent increases and decreases from losing updates.
        entryCount--;
    }

    public synchronized Date getEnteredZoneAt()
    {
        return enteredZoneAt;
    }

    public synchronized Integer getEntryCount()
    {
        return entryCount;
    }

    public synchronized Date getExitedZoneAt()
    {
        return exitedZoneAt;
    }

    public synchronized String getIdentifier()
    {
        return zoneId;
    }

    public synchronized Date getLastEnteredZoneAt()
    {
        // Prefers the re-entry time. For example, a zone entered at time A and re-entered at time
        // B returns B; with no re-entry it returns A, or null if neither was set.
        return reenteredZoneAt != null ? reenteredZoneAt : enteredZoneAt;
    }

    public synchronized Date getLastRangedBeaconsInZoneAt()
    {
        return lastRangedBeaconsInZoneAt;
    }

    public synchronized boolean getPrefixLocationEventIdWithSiteName()
    {
        return bPrefixLocationEventIdWithSiteName;
    }

    public synchronized Date getReenteredZoneAt()
    {
        return reenteredZoneAt;
    }

    public synchronized BCSite getZoneSite()
    {
        return zoneSite;
    }

    public synchronized BCZone.BCZoneState getZoneState()
    {
        return zoneState;
    }

    public synchronized void increaseEntryCount()
    {
        entryCount++;
    }

    public synchronized void setEnteredZoneAt(Date date)
    {
        enteredZoneAt = date;
    }

    public synchronized void setExitedZoneAt(Date date)
    {
        exitedZoneAt = date;
    }

    public synchronized void setLastRangedBeaconsInZoneAt(Date date)
    {
        lastRangedBeaconsInZoneAt = date;
    }

    public synchronized void setPrefixLocationEventIdWithSiteName(boolean flag)
    {
        bPrefixLocationEventIdWithSiteName = flag;
    }

    public synchronized void setReenteredZoneAt(Date date)
    {
        reenteredZoneAt = date;
    }

    public synchronized void setZoneId(String zoneId)
    {
        this.zoneId = zoneId;
    }

    public synchronized void setZoneSite(BCSite zoneSite)
    {
        // Stores whatever zoneSite.copy() returns instead of the argument itself; a null argument
        // throws NullPointerException.
        this.zoneSite = zoneSite.copy();
    }

    public synchronized void setZoneState(BCZone.BCZoneState zoneState)
    {
        this.zoneState = zoneState;
    }

    /**
     * Each state carries a numeric value (0, 1, 2) and a readable name, returned by getValue and
     * getName, separate from the Java constant name.
     */
    public enum BCZoneState
    {
        BC_ZONE_STATE_UNKNOWN(0, "BCZoneStateUnknown"), 
        BC_ZONE_STATE_INSIDE(1, "BCZoneStateInside"), 
        BC_ZONE_STATE_OUTSIDE(2, "BCZoneStateOutside");

        private int mValue;
        private String mName;

        private BCZoneState(int value, String name)
        {
            mValue = value;
            mName = name;
        }

        public String getName()
        {
            return mName;
        }

        public int getValue()
        {
            return mValue;
        }
    }
}

package com.valtenor.sdk;

public enum BCZone$BCZoneState
{
    BC_ZONE_STATE_UNKNOWN(1, "BCZoneStateUnknown"), 
    BC_ZONE_STATE_INSIDE(1, "BCZoneStateInside"), 
    BC_ZONE_STATE_OUTSIDE(2, "BCZoneStateOutside");

    private int mValue;
    private String mName;

    private BCZone$BCZoneState(int value, String name)
    {
        mValue = value;
        mName = name;
    }

    /**
     * Returns the stored display string, not name(). For example, BC_ZONE_STATE_OUTSIDE gives
     * "BCZoneStateOutside".
     */
    public String getName()
    {
        return mName;
    }

    public int getValue()
    {
        return mValue;
    }
}

/*
 * Holds a millisecond span, with its ends put in order, for the in-zone-during-range callback.
 */
package com.valtenor.sdk;

class TimeRange {
    long startMillis;
    long endMillis;
    final ZoneMonitorInternal owner;

    public TimeRange(ZoneMonitorInternal zoneMonitorInternal, long startMillis, long endMillis) {
        owner = zoneMonitorInternal;
        // The ends are swapped if given backwards, e.g. (300000, 60000) becomes 60000..300000;
        // equal ends give an empty range.
        if (endMillis > startMillis) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        } else {
            this.startMillis = endMillis;
            this.endMillis = startMillis;
        }
    }

    public boolean hasRange() {
        return endMillis > startMillis;
    }

    public boolean isInRange(long time) {
        // Both ends are exclusive: 60000 is not in 60000..300000.
        return startMillis < time && time < endMillis;
    }
}

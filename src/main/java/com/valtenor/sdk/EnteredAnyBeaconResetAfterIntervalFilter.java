/*
 * Event filter passing every beacon of the context through after a quiet spell, using one
 * timestamp in filterState shared by all beacons; otherwise it returns null.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

final class EnteredAnyBeaconResetAfterIntervalFilter implements BCEventFilterCallback {
    final long timeInterval;
    EnteredAnyBeaconResetAfterIntervalFilter(final long timeInterval) {
        this.timeInterval = timeInterval;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeaconInternal> filteredBeaconsList = null;
        Long lastAMatch = (Long)filterState.get("anyBeaconLastMatched");
        // The stamp is written on every call, so the interval runs from the previous call: with
        // 60000 ms and calls every 10 s, only the first call returns the list.
        filterState.put("anyBeaconLastMatched", System.currentTimeMillis());
        if (lastAMatch == null || System.currentTimeMillis() - lastAMatch > timeInterval) {
            filteredBeaconsList = context.getBeaconsToFilter();
        }
        return filteredBeaconsList;
    }
}

/*
 * Event filter that keeps each beacon not seen within the interval, storing one last-seen time per
 * beacon ID in filterState.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EnteredBeaconResetAfterIntervalFilter implements BCEventFilterCallback {
    final long timeInterval;
    EnteredBeaconResetAfterIntervalFilter(final long timeInterval) {
        this.timeInterval = timeInterval;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        long now = System.currentTimeMillis();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            Long lastSeen = (Long)filterState.get(beacon.getBeaconID());
            if (lastSeen == null || now - lastSeen > timeInterval) {
                filteredBeaconsList.add(beacon);
            }
            // The time is refreshed for beacons not returned too, so one seen every 10 s with a
            // 60000 ms interval is returned only on its first sighting; a gap over 60 s returns it
            // again.
            filterState.put(beacon.getBeaconID(), now);
        }
        return filteredBeaconsList;
    }
}

/*
 * Event filter reporting each beacon that has gone unseen for longer than the interval, tracking a
 * last-match time and the beacon per beacon ID in filterState.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ExitedBeaconAfterIntervalFilter implements BCEventFilterCallback {
    final long timeInterval;
    ExitedBeaconAfterIntervalFilter(final long timeInterval) {
        this.timeInterval = timeInterval;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeaconInternal> filteredBeaconsList = new ArrayList<BCBeaconInternal>();
        long now = System.currentTimeMillis();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            // Beacons with accuracy -1 do not count as seen, so they do not refresh their last
            // match.
            if (beacon.getAccuracy() == -1) {
                continue;
            }
            Map beaconState = (Map)filterState.get(beacon.getBeaconID());
            if (beaconState == null) {
                beaconState = new HashMap();
                filterState.put(beacon.getBeaconID(), beaconState);
            }
            beaconState.put("lastMatch", now);
            beaconState.put("beacon", beacon);
        }
        for (Object key : filterState.keySet()) {
            Map beaconState = (Map)filterState.get(key);
            long lastSeen = (Long)beaconState.get("lastMatch");
            if (now - lastSeen > timeInterval) {
                // Removing the entry means each absence is reported once, and a beacon seen again
                // is tracked afresh; with 30000 ms, a beacon last seen at 0 is reported on the
                // first call after 30000.
                filterState.remove(key);
                filteredBeaconsList.add((BCBeaconInternal)beaconState.get("beacon"));
            }
        }
        return filteredBeaconsList;
    }
}

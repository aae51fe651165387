/*
 * Event filter reporting an exit only when every tracked beacon has gone unseen for longer than
 * the interval, with a last-match time and the beacon kept per beacon ID in filterState.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ExitedAllBeaconsAfterIntervalFilter implements BCEventFilterCallback {
    final long timeInterval;
    ExitedAllBeaconsAfterIntervalFilter(final long timeInterval) {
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
            // Each sighting refreshes both the time and the stored beacon, which is the instance
            // returned on exit.
            beaconState.put("lastMatch", now);
            beaconState.put("beacon", beacon);
        }
        for (Object key : filterState.keySet()) {
            Map beaconState = (Map)filterState.get(key);
            long lastSeen = (Long)beaconState.get("lastMatch");
            if (now - lastSeen > timeInterval) {
                filterState.remove(key);
                // Only the beacon whose removal empties the state is returned: with A and B both
                // unseen past the interval, just the one removed last is listed, and with one
                // still fresh the list is empty.
                if (filterState.size() == 0) {
                    filteredBeaconsList.add((BCBeaconInternal)beaconState.get("beacon"));
                }
            }
        }
        return filteredBeaconsList;
    }
}

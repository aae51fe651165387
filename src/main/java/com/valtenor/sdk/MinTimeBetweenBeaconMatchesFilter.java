/*
 * Lets each beacon through at most once per intervalMillis. The state is keyed by beacon ID in
 * filterState, and each beacon's map holds the time of its last pass.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MinTimeBetweenBeaconMatchesFilter implements BCEventFilterCallback {
    final long intervalMillis;
    MinTimeBetweenBeaconMatchesFilter(final long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            Map beaconState = (Map)filterState.get(beacon.getBeaconID());
            if (beaconState == null) {
                beaconState = new HashMap();
                filterState.put(beacon.getBeaconID(), beaconState);
            }
            Date lastMatch = (Date)beaconState.get("lastMatch");
            // The stored time is replaced only on a pass, so the interval counts from the last
            // pass. With 60 s, a beacon that passes at 0 s is held back at 30 s and passes again
            // at 61 s.
            if (lastMatch != null && System.currentTimeMillis() - lastMatch.getTime() > intervalMillis) {
                lastMatch = null;
            }
            if (lastMatch == null) {
                lastMatch = new Date();
                filteredBeaconsList.add(beacon);
            }
            beaconState.put("lastMatch", lastMatch);
        }
        return filteredBeaconsList;
    }
}

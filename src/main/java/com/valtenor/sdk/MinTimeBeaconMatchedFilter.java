/*
 * Passes a beacon only once it has been heard for longer than minDurationMillis with no silence
 * over gapTimeoutMillis. For each beacon ID, filterState keeps a map with the first and last times
 * heard. Each call updates both times for every beacon in the context, whether or not that beacon
 * passes.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MinTimeBeaconMatchedFilter implements BCEventFilterCallback {
    final long gapTimeoutMillis;
    final long minDurationMillis;
    MinTimeBeaconMatchedFilter(final long gapTimeoutMillis, final long minDurationMillis) {
        this.gapTimeoutMillis = gapTimeoutMillis;
        this.minDurationMillis = minDurationMillis;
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
            Date firstTimeHeard = (Date) beaconState.get("firstHeard");
            Date lastTimeHeard = (Date) beaconState.get("lastHeard");
            // A long silence restarts the run. Take a 10 s gap and a 30 s minimum: a beacon first
            // heard at 0 s passes when heard after 30 s. If it is silent from 35 s to 50 s, the
            // run restarts at 50 s, and it passes again only after 80 s.
            if (lastTimeHeard != null && System.currentTimeMillis() - lastTimeHeard.getTime() > gapTimeoutMillis) {
                firstTimeHeard = null;
            }
            Date now = new Date();
            if (firstTimeHeard == null) {
                firstTimeHeard = now;
            }
            beaconState.put("firstHeard", firstTimeHeard);
            beaconState.put("lastHeard", now);
            if (System.currentTimeMillis() - firstTimeHeard.getTime() > minDurationMillis) {
                filteredBeaconsList.add(beacon);
            }
        }
        return filteredBeaconsList;
    }
}

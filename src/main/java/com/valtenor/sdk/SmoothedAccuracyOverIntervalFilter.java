/*
 * Smooths each beacon's accuracy by averaging readings taken on successive calls. Per-beacon
 * history lives in the caller's filterState map, keyed by beacon ID, so the same map must be
 * passed on every call. The history restarts when that beacon's previous call is older than
 * timeInterval. A copy carrying the mean is emitted only once two valid readings exist, and the
 * result is passed through sortByAccuracy.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SmoothedAccuracyOverIntervalFilter implements BCEventFilterCallback {
    final long timeInterval;
    SmoothedAccuracyOverIntervalFilter(final long timeInterval) {
        this.timeInterval = timeInterval;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeaconInternal> filteredBeaconsList = new ArrayList<BCBeaconInternal>();
        // Windows under 2000 ms skip smoothing, and the input list is returned unchanged.
        if (timeInterval < 2000) {
            return context.getBeaconsToFilter();
        }
        for (BCBeacon candidate: (List<BCBeacon>) context.getBeaconsToFilter()) {
            BCBeaconInternal beacon = (BCBeaconInternal) candidate;
            Map beaconState = (Map)filterState.get(beacon.getBeaconID());
            if (beaconState == null) {
                beaconState = new HashMap();
                filterState.put(beacon.getBeaconID(), beaconState);
            }
            Date lastMatch = (Date)beaconState.get("lastMatch");
            List accuracyValues = null;
            if (lastMatch != null && System.currentTimeMillis() - lastMatch.getTime() < timeInterval) {
                accuracyValues = (List)beaconState.get("accuracyValues");
            }
            if (accuracyValues == null) {
                accuracyValues = new ArrayList();
            }
            // Oldest readings are trimmed to timeInterval/1000 before the new one is added, so at
            // most that count plus one remain; for example, 5000 ms keeps 6.
            while (accuracyValues.size() > timeInterval/1000) {
                accuracyValues.remove(0);
            }
            accuracyValues.add(beacon.getAccuracy());
            int count = 0;
            double sum = 0;
            for (Object o : accuracyValues) {
                double accuracyValue = (Double)o;
                // Readings of -1 or below stay in the history but are left out of the mean; for
                // example, 1.0, 2.0 and -1 give count 2 and mean 1.5.
                if (accuracyValue > -1) {
                    count++;
                    sum += accuracyValue;
                }
            }
            beaconState.put("accuracyValues", accuracyValues);
            beaconState.put("lastMatch", new Date());
            // With fewer than two valid readings the beacon is left out of this call's result,
            // including on a beacon's first call or right after its history restarts.
            if (count > 1) {
                BCBeaconInternal resultBeacon = beacon.copy();
                double accuracyMean = sum / count;
                resultBeacon.setAccuracy(accuracyMean);
                filteredBeaconsList.add(resultBeacon);
            }
        }
        return BeaconListFilters.sortByAccuracy(filteredBeaconsList, true);
    }
}

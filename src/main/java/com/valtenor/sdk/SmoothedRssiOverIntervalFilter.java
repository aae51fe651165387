/*
 * Applies the accuracy filter's windowed smoothing to RSSI. Per-beacon readings persist in
 * filterState across calls and restart when that beacon's previous call is older than
 * timeInterval. A beacon is emitted only with two or more usable readings. The emitted copy
 * carries the rounded mean RSSI and an accuracy recomputed from it, and the output is passed
 * through sortByAccuracy.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SmoothedRssiOverIntervalFilter implements BCEventFilterCallback {
    final long timeInterval;
    SmoothedRssiOverIntervalFilter(final long timeInterval) {
        this.timeInterval = timeInterval;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeaconInternal> filteredBeaconsList = new ArrayList<BCBeaconInternal>();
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
            List rssiValues = null;
            if (lastMatch != null && System.currentTimeMillis() - lastMatch.getTime() < timeInterval) {
                rssiValues = (List)beaconState.get("rssiValues");
            }
            if (rssiValues == null) {
                rssiValues = new ArrayList();
            }
            // At most timeInterval/1000 + 1 readings survive after the add; for example, 2000 ms
            // keeps 3.
            while (rssiValues.size() > timeInterval/1000) {
                rssiValues.remove(0);
            }
            rssiValues.add(beacon.getRSSI());
            int count = 0;
            int sum = 0;
            for (Object o : rssiValues) {
                Integer rssiValue = (Integer)o;
                // Only negative RSSI values count: 0 or positive readings stay stored but are
                // ignored in the mean.
                if (rssiValue < 0) {
                    count++;
                    sum += rssiValue;
                }
            }
            beaconState.put("rssiValues", rssiValues);
            beaconState.put("lastMatch", new Date());
            if (count > 1) {
                BCBeaconInternal resultBeacon = beacon.copy();
                // The sum is divided as a float and then rounded, so -60 and -63 give -61.5, which
                // Math.round turns into -61.
                int rssiMean = Math.round((float) sum / count);
                int measuredPower = BeaconRanger.getMeasuredPower(beacon);
                resultBeacon.setRSSI(rssiMean);
                // Accuracy is derived from the smoothed RSSI with the beacon's measured power, so
                // the copy's distance matches its new RSSI rather than the raw reading.
                resultBeacon.setAccuracy(BeaconUtils.rssiToDistance(rssiMean, measuredPower));
                filteredBeaconsList.add(resultBeacon);
            }
        }
        return BeaconListFilters.sortByAccuracy(filteredBeaconsList, true);
    }
}

package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Event filter returning a one-element list with the first beacon whose accuracy is zero or more;
 * a null list, an empty list or one with only negative accuracies gives null.
 */
final class ClosestBeaconFilter implements BCEventFilterCallback {
    ClosestBeaconFilter() {}
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeacon> filteredBeacons = new ArrayList<BCBeacon>();
        if (context.getBeaconsToFilter() != null) {
            for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
                if (beacon.getAccuracy() >= 0) {
                    filteredBeacons.add(beacon);
                    return filteredBeacons;
                }
            }
        }
        return null;
    }
}

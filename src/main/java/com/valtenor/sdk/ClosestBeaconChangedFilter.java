/*
 * Event filter that reports the first beacon of the context only when its ID differs from the one
 * seen on the previous call, keeping that ID under one key in filterState.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ClosestBeaconChangedFilter implements BCEventFilterCallback {
    ClosestBeaconChangedFilter() {}
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeacon> filteredBeaconList = new ArrayList<BCBeacon>();
        if (context.getBeaconsToFilter().size() > 0) {
            BCBeacon closestBeacon = (BCBeacon) context.getBeaconsToFilter().get(0);
            // A null first beacon or a negative accuracy gives null; later beacons in the list are
            // not tried.
            if (closestBeacon != null && !(closestBeacon.getAccuracy() < 0)) {
                filteredBeaconList.add(closestBeacon);
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
        String previousClosestBeaconID = (String)filterState.get("previousClosestBeaconID");
        // The ID is stored before the comparison, so it is updated on every call that gets here;
        // first beacons A, A, B give [A], null, [B].
        filterState.put("previousClosestBeaconID", filteredBeaconList.get(0).getBeaconID());
        if (previousClosestBeaconID != null && previousClosestBeaconID.equals(filteredBeaconList.get(0).getBeaconID())) {
            return null;
        }
        return filteredBeaconList;
    }
}

/*
 * Passes a beacon only the first time its serial number appears in filterState, and stores the
 * time of that pass under the serial number.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class NeverEnteredBeaconFilter implements BCEventFilterCallback {
    NeverEnteredBeaconFilter() {}
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon : (List<BCBeacon>) context.getBeaconsToFilter()) {
            // Once a key is stored, the beacon never passes again while the state is kept. A
            // serial number repeated within one list passes only once.
            if (!filterState.containsKey(beacon.getSerialNumber())) {
                BCLog.Log.d(BCEventFilter.TAG, "got a beacon %s", beacon.getSerialNumber());
                filterState.put(beacon.getSerialNumber(), new Date());
                filteredBeaconsList.add(beacon);
            }
        }
        return filteredBeaconsList;
    }
}

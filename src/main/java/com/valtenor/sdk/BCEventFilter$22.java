package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BCEventFilter$22 implements BCEventFilterCallback {
    final List keys;
    BCEventFilter$22(final List keys) {
        this.keys = keys;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        BCEventFilter$22$1 keyPredicate = new BCEventFilter$22$1(this);
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            if (BCEventFilter.hasCustomValueMatchingPredicate(beacon, keyPredicate)) {
                filteredBeaconsList.add(beacon);
            }
        }
        return filteredBeaconsList;
    }
}

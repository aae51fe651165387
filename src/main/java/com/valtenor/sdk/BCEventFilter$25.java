package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BCEventFilter$25 implements BCEventFilterCallback {
    final List categoryIDs;
    BCEventFilter$25(final List categoryIDs) {
        this.categoryIDs = categoryIDs;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        BCEventFilter$25$1 matchesIDPredicate = new BCEventFilter$25$1(this);
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            if (BCEventFilter.hasCategoryMatchingPredicate(beacon, matchesIDPredicate)) {
                filteredBeaconsList.add(beacon);
            }
        }
        return filteredBeaconsList;
    }
}

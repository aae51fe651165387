package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BCEventFilter$23 implements BCEventFilterCallback {
    final List categoryNames;
    BCEventFilter$23(final List categoryNames) {
        this.categoryNames = categoryNames;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        BCEventFilter$23$1 matchesNamePredicate = new BCEventFilter$23$1(this);
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            if (BCEventFilter.hasCategoryMatchingPredicate(beacon, matchesNamePredicate)) {
                filteredBeaconsList.add(beacon);
            }
        }
        return filteredBeaconsList;
    }
}

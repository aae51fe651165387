/*
 * Keeps the beacons that have a category whose name appears in categoryNames. A
 * CategoryNamePredicate bound to this instance reads that list, and
 * BCEventFilter.hasCategoryMatchingPredicate applies it to each beacon.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CategoriesNamedFilter implements BCEventFilterCallback {
    final List categoryNames;
    CategoriesNamedFilter(final List categoryNames) {
        this.categoryNames = categoryNames;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        CategoryNamePredicate matchesNamePredicate = new CategoryNamePredicate(this);
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            if (BCEventFilter.hasCategoryMatchingPredicate(beacon, matchesNamePredicate)) {
                filteredBeaconsList.add(beacon);
            }
        }
        // Input order is kept, and filterState goes unused. An empty input gives an empty list,
        // not null.
        return filteredBeaconsList;
    }
}

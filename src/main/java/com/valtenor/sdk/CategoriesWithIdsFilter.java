/*
 * Keeps the beacons that have a category whose ID appears in categoryIDs. A CategoryIdPredicate
 * bound to this instance reads that list, and BCEventFilter.hasCategoryMatchingPredicate tests
 * each beacon's categories with it.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CategoriesWithIdsFilter implements BCEventFilterCallback {
    final List categoryIDs;
    CategoriesWithIdsFilter(final List categoryIDs) {
        this.categoryIDs = categoryIDs;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        CategoryIdPredicate matchesIDPredicate = new CategoryIdPredicate(this);
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            if (BCEventFilter.hasCategoryMatchingPredicate(beacon, matchesIDPredicate)) {
                filteredBeaconsList.add(beacon);
            }
        }
        // Beacons keep their input order, and filterState is never touched. No input beacons gives
        // an empty list rather than null.
        return filteredBeaconsList;
    }
}

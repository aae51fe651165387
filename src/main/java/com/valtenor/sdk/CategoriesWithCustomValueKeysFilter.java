/*
 * Event filter keeping the beacons that have at least one category whose custom values include one
 * of the given keys; the key test is a CategoryCustomValueKeyPredicate that reads this object's
 * keys list.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CategoriesWithCustomValueKeysFilter implements BCEventFilterCallback {
    final List keys;
    CategoriesWithCustomValueKeysFilter(final List keys) {
        this.keys = keys;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        CategoryCustomValueKeyPredicate keyPredicate = new CategoryCustomValueKeyPredicate(this);
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            BCCategory[] categories = beacon.getCategories();
            // A beacon without categories is left out instead of stopping the loop.
            if (categories == null) {
                continue;
            }
            for (BCCategory category: categories) {
                if (BCEventFilter.hasCustomValueMatchingPredicate(category, keyPredicate)) {
                    filteredBeaconsList.add(beacon);
                    // One matching category is enough; the break keeps a beacon from being added
                    // once per matching category.
                    break;
                }
            }
        }
        return filteredBeaconsList;
    }
}

/*
 * Keeps the beacons that carry a custom value whose key is listed in keys. A
 * CustomValueKeyPredicate bound to this instance does the key check, and
 * BCEventFilter.hasCustomValueMatchingPredicate runs it per beacon.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CustomValuesWithKeysFilter implements BCEventFilterCallback {
    final List keys;
    CustomValuesWithKeysFilter(final List keys) {
        this.keys = keys;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        CustomValueKeyPredicate keyPredicate = new CustomValueKeyPredicate(this);
        List<BCBeacon> filteredBeaconsList = new ArrayList<BCBeacon>();
        for (BCBeacon beacon: (List<BCBeacon>) context.getBeaconsToFilter()) {
            if (BCEventFilter.hasCustomValueMatchingPredicate(beacon, keyPredicate)) {
                filteredBeaconsList.add(beacon);
            }
        }
        // Order follows the input, and filterState is unused. Empty input returns an empty list,
        // never null.
        return filteredBeaconsList;
    }
}

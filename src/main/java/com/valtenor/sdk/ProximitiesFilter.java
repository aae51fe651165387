/*
 * Accepts a beacon when its proximity appears in the given list; apply casts its argument to
 * BCBeacon, so any other type throws ClassCastException.
 */
package com.valtenor.sdk;

import java.util.List;

final class ProximitiesFilter implements BCPredicate {
    /**
     * The caller's list is kept without a copy, so later changes to it change what matches.
     */
    final List proximities;
    ProximitiesFilter(final List proximities) {
        this.proximities = proximities;
    }
    
    public boolean matchesProximityIn(BCBeacon beacon) {
        // Matching uses List.contains, so an empty list matches nothing.
        return (proximities.contains(beacon.getProximity()));
    }

    @Override
    public boolean apply(Object o) {
        return matchesProximityIn((BCBeacon) o);
    }
}

/*
 * Predicate that accepts a beacon when its beacon ID is in the given list; apply casts its
 * argument to BCBeacon and delegates to matchesBeaconID.
 */
package com.valtenor.sdk;

import java.util.List;

final class BeaconIdsFilter implements BCPredicate {
    final List beaconIDs;
    BeaconIdsFilter(final List beaconIDs) {
        this.beaconIDs = beaconIDs;
    }
    
    public boolean matchesBeaconID(BCBeacon beacon) {
        return (beaconIDs.contains(beacon.getBeaconID()));
    }

    @Override
    public boolean apply(Object o) {
        return matchesBeaconID((BCBeacon) o);
    }
}

/*
 * Accepts only beacons at one given proximity; apply casts each object to BCBeacon before
 * comparing.
 */
package com.valtenor.sdk;

final class ProximityFilter implements BCPredicate {
    final BCBeacon.BCProximity proximity;
    /**
     * A null proximity here matches only beacons whose proximity is also null.
     */
    ProximityFilter(final BCBeacon.BCProximity proximity) {
        this.proximity = proximity;
    }
    
    public boolean matchesProximity(BCBeacon beacon) {
        // Matches exactly one proximity, compared by reference.
        return (beacon.getProximity() == proximity);
    }

    @Override
    public boolean apply(Object o) {
        return matchesProximity((BCBeacon) o);
    }
}

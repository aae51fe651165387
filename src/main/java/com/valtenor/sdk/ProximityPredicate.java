/*
 * Keeps beacons whose proximity equals the value given at construction.
 */
package com.valtenor.sdk;

final class ProximityPredicate implements BCPredicate {

    final BCBeacon.BCProximity proximity;

    ProximityPredicate(BCBeacon.BCProximity proximity) {
        this.proximity = proximity;
    }

    public boolean matchesProximity(BCBeacon beacon) {
        // equals is called on the beacon's proximity, so that value must not be null.
        return beacon.getProximity().equals(proximity);
    }

    @Override
    public boolean apply(Object o) {
        return matchesProximity((BCBeacon) o);
    }
}

/*
 * Keeps beacons whose accuracy lies between two bounds, as a BCPredicate.
 */
package com.valtenor.sdk;

final class AccuracyRangeFilter implements BCPredicate {
    final double minAccuracy;
    final double maxAccuracy;
    AccuracyRangeFilter(final double minAccuracy, final double maxAccuracy) {
        this.minAccuracy = minAccuracy;
        this.maxAccuracy = maxAccuracy;
    }
    
    public boolean isAccuracyInRange(BCBeacon beacon) {
        // Both bounds are inclusive, so bounds 0.5 and 2.0 accept 2.0 but reject 2.1; a null
        // accuracy throws when it is unboxed.
        return (minAccuracy <= beacon.getAccuracy() && beacon.getAccuracy() <= maxAccuracy);
    }

    @Override
    public boolean apply(Object o) {
        return isAccuracyInRange((BCBeacon) o);
    }
}

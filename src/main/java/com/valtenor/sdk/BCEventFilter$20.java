package com.valtenor.sdk;

import java.util.List;

final class BCEventFilter$20 implements BCPredicate {
    final List proximities;
    BCEventFilter$20(final List proximities) {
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

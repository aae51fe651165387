/*
 * Event filter that keeps the beacons of the context that satisfy one predicate, through
 * BeaconListFilters.filterByPredicate; filterState is neither read nor written.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

final class BeaconPredicateFilter implements BCEventFilterCallback {
    final BCPredicate predicate;
    BeaconPredicateFilter(final BCPredicate predicate) {
        this.predicate = predicate;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        return BeaconListFilters.filterByPredicate(context.getBeaconsToFilter(), predicate);
    }
}

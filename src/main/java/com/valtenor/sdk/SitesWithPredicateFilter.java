/*
 * Event filter that keeps the beacons of sites a predicate accepts. It first filters every site in
 * the context's site map, then keeps the beacons whose site ID matches one of the surviving sites.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SitesWithPredicateFilter implements BCEventFilterCallback {
    final BCPredicate predicate;
    SitesWithPredicateFilter(final BCPredicate predicate) {
        this.predicate = predicate;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        // values() is a live view of the map, so it is copied into a list before filtering by the
        // site predicate.
        List<BCSite> sites = BeaconListFilters.filterByPredicate(new ArrayList<BCSite>(context.getSiteForSiteID().values()), predicate);
        SiteMembershipPredicate siteMatcher = new SiteMembershipPredicate(this, sites);
        return BeaconListFilters.filterByPredicate(context.getBeaconsToFilter(), siteMatcher);
    }
}

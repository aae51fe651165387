package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BCEventFilter$2 implements BCEventFilterCallback {
    final BCPredicate predicate;
    BCEventFilter$2(final BCPredicate predicate) {
        this.predicate = predicate;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        // The predicate runs over the context's known sites first, and the sites that pass decide
        // which beacons are kept.
        List<BCSite> sites = BeaconListFilters.filterByPredicate(new ArrayList<BCSite>(context.getSiteForSiteID().values()), predicate);
        BCEventFilter$2$1 siteMatcher = new BCEventFilter$2$1(this, sites);
        return BeaconListFilters.filterByPredicate(context.getBeaconsToFilter(), siteMatcher);
    }
}

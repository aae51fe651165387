package com.valtenor.sdk;

import java.util.List;

final class BCEventFilter$4 implements BCPredicate {
    final List siteIDs;
    BCEventFilter$4(final List siteIDs) {
        this.siteIDs = siteIDs;
    }
    
    public boolean matchesSiteID(BCBeacon beacon) {
        // Matches by equality on the site ID. An empty list matches nothing.
        return (siteIDs.contains(beacon.getSiteID()));
    }

    @Override
    public boolean apply(Object o) {
        return matchesSiteID((BCBeacon) o);
    }
}

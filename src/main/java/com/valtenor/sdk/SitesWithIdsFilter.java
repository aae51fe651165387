/*
 * Predicate that keeps beacons whose site ID is contained in the list, compared with equals; an
 * empty list matches no beacon.
 */
package com.valtenor.sdk;

import java.util.List;

final class SitesWithIdsFilter implements BCPredicate {
    final List siteIDs;
    SitesWithIdsFilter(final List siteIDs) {
        this.siteIDs = siteIDs;
    }
    
    public boolean matchesSiteID(BCBeacon beacon) {
        return (siteIDs.contains(beacon.getSiteID()));
    }

    @Override
    public boolean apply(Object o) {
        return matchesSiteID((BCBeacon) o);
    }
}

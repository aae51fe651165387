/*
 * Predicate that keeps beacons whose site name appears in the list; matching uses the list's
 * contains, so names are compared with equals.
 */
package com.valtenor.sdk;

import java.util.List;

final class SitesNamedFilter implements BCPredicate {
    final List siteNames;
    SitesNamedFilter(final List siteNames) {
        this.siteNames = siteNames;
    }
    
    public boolean matchesSiteName(BCBeacon beacon) {
        return (siteNames.contains(beacon.getSiteName()));
    }

    @Override
    public boolean apply(Object o) {
        return matchesSiteName((BCBeacon) o);
    }
}

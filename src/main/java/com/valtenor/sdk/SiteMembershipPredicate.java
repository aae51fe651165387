/*
 * Matches a beacon whose site ID equals the ID of any site in a given list.
 * SitesWithPredicateFilter builds it from the sites its own predicate kept.
 */
package com.valtenor.sdk;

import java.util.List;

class SiteMembershipPredicate implements BCPredicate {
    final SitesWithPredicateFilter owner;
    final List sites;
    SiteMembershipPredicate(final SitesWithPredicateFilter owner, final List sites) {
        this.owner = owner;
        this.sites = sites;
    }
    
    public boolean matchesSiteOfBeacon(BCBeacon beacon) {
        for (BCSite site: (List<BCSite>) sites) {
            // Linear scan, so each beacon tested costs one comparison per site in the list.
            if (site.getSiteID().equals(beacon.getSiteID())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(Object o) {
        return matchesSiteOfBeacon((BCBeacon) o);
    }
}

/*
 * Keeps beacons whose site ID exactly equals the given string; beacons without a site ID are
 * dropped.
 */
package com.valtenor.sdk;

final class SiteIdPredicate implements BCPredicate {
    final String siteId;


    SiteIdPredicate(String siteId) {
        this.siteId = siteId;
    }

    public boolean matchesSiteId(BCBeaconInternal beacon) {
        if(beacon.getSiteID() == null){
            return false;
        }

        return (beacon.getSiteID().equals(siteId));
    }

    @Override
    public boolean apply(Object o) {
        return matchesSiteId((BCBeaconInternal)o);
    }
}

package com.valtenor.sdk;

// decides whether a beacon matches a region for one beacon format
interface BeaconMatcher {
    /**
     * Returns true only when the beacon meets every constraint this format reads from the region.
     */
    boolean matches(BCBeaconInternal beacon, BCBeaconRegion region);
}

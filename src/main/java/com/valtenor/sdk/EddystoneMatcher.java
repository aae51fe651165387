/*
 * Matches Eddystone beacons to a region by namespace ID, ignoring case. Unlike the UUID matcher, a
 * region without a namespace never matches, and a null beacon, region or Eddystone data gives
 * false.
 */
package com.valtenor.sdk;

// ranging for eddystone is based on namespace
final class EddystoneMatcher implements BeaconMatcher {

    @Override
    public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {

        if (region == null || beacon == null || beacon.getEddystone() == null) {
            return false;
        }

        if (StringUtils.isBlank(region.getNamespaceID())) {
            return false;
        }

        if (beacon.getEddystone().getNamespaceID() == null) {
            return false;
        }

        if (!beacon.getEddystone().getNamespaceID().equalsIgnoreCase(region.getNamespaceID())) {
            return false;
        }

        return true;
    }
}

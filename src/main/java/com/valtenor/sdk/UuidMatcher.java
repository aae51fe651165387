package com.valtenor.sdk;

// ranging for ibeacons is based on uuid, major and minor
final class UuidMatcher implements BeaconMatcher {

    @Override
    public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {
        // A blank UUID and null major or minor in the region match any beacon.
        return BeaconUtils.matchesRegion(beacon, region);
    }
}

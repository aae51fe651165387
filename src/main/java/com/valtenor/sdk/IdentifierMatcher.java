package com.valtenor.sdk;

// matches the beacon's identifier data against the region's namespace
final class IdentifierMatcher implements BeaconMatcher {

    @Override
    public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {

        // A null beacon or region, or blank identifier data, never matches.
        if (region == null || beacon == null || StringUtils.isBlank(beacon.getIdentifierData())) {
            return false;
        }

        // region requires a namespace
        if (StringUtils.isBlank(region.getNamespaceID())) {
            return false;
        }

        // identifier data must be longer than the compared prefix
        if (beacon.getIdentifierData().length() <= 18) {
            return  false;
        }

        String regionNamespace = region.getNamespaceID();
        String identifierData = beacon.getIdentifierData();

        // compare the first 18 characters, ignoring case
        if (!regionNamespace.substring(0, 18).equalsIgnoreCase(identifierData.substring(0, 18))) {
            return false;
        }

        return true;
    }
}

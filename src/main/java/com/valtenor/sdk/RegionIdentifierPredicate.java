/*
 * Keeps beacon regions whose identifier exactly equals the given string.
 */
package com.valtenor.sdk;

final class RegionIdentifierPredicate implements BCPredicate {
    final String identifier;

    RegionIdentifierPredicate(String identifier) {
        this.identifier = identifier;
    }

    public boolean matchesIdentifier(BCBeaconRegion beaconRegion) {
        // The comparison is case-sensitive, and equals is called on the region's identifier, so
        // that identifier must not be null.
        return (beaconRegion.getIdentifier().equals(identifier));
    }

    @Override
    public boolean apply(Object o) {
        BCBeaconRegion region = (BCBeaconRegion)o;
        return matchesIdentifier(region);
    }
}

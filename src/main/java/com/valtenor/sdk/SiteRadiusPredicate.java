/*
 * Keeps sites whose location lies within a radius of an origin; sites with no location are
 * rejected.
 */
package com.valtenor.sdk;

import android.location.Location;

final class SiteRadiusPredicate implements BCPredicate {
    final double radius;
    final Location origin;

    SiteRadiusPredicate(Location origin, double radius) {
        this.origin = origin;
        this.radius = radius;
    }

    public boolean isWithinRadius(BCSiteInternal site) {
        if (site.getLocation() == null) {
            return false;
        }

        // distanceTo returns meters as a float. The test is inclusive, so with radius 100 a site
        // exactly 100 m away is kept.
        float distanceInMeters = site.getLocation().distanceTo(origin);

        return (distanceInMeters <= radius);
    }

    @Override
    public boolean apply(Object o) {
        return isWithinRadius((BCSiteInternal)o);
    }
}

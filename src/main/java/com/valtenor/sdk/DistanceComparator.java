/*
 * Orders sites by straight-line distance from a fixed origin, reversing the order when ascending
 * is false.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.Comparator;

final class DistanceComparator implements Comparator
{
    final boolean ascending;
    final Location origin;

    DistanceComparator(boolean ascending, Location currentLocation)
    {
        this.ascending = ascending;
        this.origin = currentLocation;
    }
    public int compareDistance(BCSite lhs, BCSite rhs)
    {

        // Sites with no location sort after located ones when ascending and before them when
        // descending. Two missing locations compare equal.
        if (lhs.getLocation() == null)
        {
            return rhs.getLocation() == null ? 0 : (ascending ? 1 : -1);
        }

        if (rhs.getLocation() == null)
        {
            return ascending ? -1 : 1;
        }

        // With no origin, every pair of located sites compares equal.
        if (origin == null)
            return 0;

        // distanceTo gives meters, so when ascending a site 50 m away sorts before one 200 m away.
        if (lhs.getLocation().distanceTo(origin) < rhs.getLocation().distanceTo(origin))
        {
            return ascending ? -1 : 1;
        }
        else if (lhs.getLocation().distanceTo(origin) > rhs.getLocation().distanceTo(origin))
        {
            return ascending ? 1 : -1;
        }
        else
        {
            return 0;
        }
    }


    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareDistance((BCSite)lhs, (BCSite)rhs);
    }
}

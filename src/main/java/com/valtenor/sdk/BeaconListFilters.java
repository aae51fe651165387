/*
 * Static helpers that filter or sort lists of beacons, sites, regions, notifications and teams.
 * Each filter builds a new list through filterByPredicate using one predicate object. Each sort
 * method reorders the given list in place with a comparator and returns that same list.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class BeaconListFilters {

    private static final Object LOCK = new Object();

    /**
     * Keeps beacons whose network access lists a role with roleId and whose sync status is synced
     * or restored. Beacons with no network access or no role list are dropped. The result is a new
     * list in input order.
     */
    public static List filterByPermittedRole(List beacons, int roleId) {
        List filtered = new ArrayList();
        for (BCBeaconInternal beacon : (List<BCBeaconInternal>) beacons) {

            BCNetworkAccess access = beacon.getNetworkAccess();

            if (access != null && access.getPermittedRoles() != null) {

                boolean found = false;

                // The search stops at the first role with a matching id, so duplicate roles never
                // add a beacon twice.
                for (BCNetworkAccessRole role : access.getPermittedRoles()) {
                    if (role.getId() == roleId) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED)
                        filtered.add(beacon);
                }
            }
        }
        return filtered;
    }

    /**
     * Keeps sites within radius meters of location, counting a site exactly on the edge; sites
     * with no location are dropped.
     */
    public static List filterByRadius(List targets, Location location, double radius) {
        return filterByPredicate(targets, new SiteRadiusPredicate(location, radius));
    }

    /**
     * Sorts in place and returns the argument itself, so anyone else holding this list sees the
     * new order.
     */
    public static List sortByAccuracy(List beacons, boolean ascending) {
        Collections.sort(beacons, new AccuracyComparator(ascending));
        return beacons;
    }

    public static List sortByTeamName(List teams, boolean ascending) {
        Collections.sort(teams, new TeamNameComparator(ascending));
        return teams;
    }


    /**
     * Sites without a location go last when ascending. With a null origin, located sites keep
     * their relative order, because Collections.sort is stable and the comparator returns 0 for
     * them.
     */
    public static List sortByDistance(List sites, Location origin, boolean ascending) {
        Collections.sort(sites, new DistanceComparator(ascending, origin));
        return sites;
    }

    public static List filterByProximity(List beacons, BCBeacon.BCProximity proximity) {
        return filterByPredicate(beacons, new ProximityPredicate(proximity));
    }

    /**
     * Walks targets in order and copies every element the predicate accepts into a new ArrayList,
     * leaving the input untouched. An empty input gives an empty list.
     */
    public static List filterByPredicate(List targets, BCPredicate predicate) {
        ArrayList filtered = new ArrayList();
        Iterator it = targets.iterator();

        while (it.hasNext()) {
            Object target = it.next();
            if (predicate.apply(target)) {
                filtered.add(target);
            }
        }

        return filtered;
    }

    public static List filterBySiteState(List siteActivityList, BCSite.BCSiteState state) {
        return filterByPredicate(siteActivityList, new SiteStatePredicate(state));
    }

    /**
     * Keeps notifications that have no site or whose site matches site by ID or by name, and whose
     * fire-after time is absent or no later than date.
     */
    public static List filterNotificationsBySite(List notifications, BCSite site, Date date) {
        return filterByPredicate(notifications, new NotificationSitePredicate(site, date));
    }

    public static List filterBySiteId(List sites, String siteId) {
        return filterByPredicate(sites, new SiteIdPredicate(siteId));
    }


    public static List filterByAppManaged(List beaconRegions, boolean managed) {
        return filterByPredicate(beaconRegions, new AppManagedPredicate(managed));
    }

    // Beacon Regions
    public static List filterByRegionIdentifier(List beaconRegions, String identifier) {
        return filterByPredicate(beaconRegions, new RegionIdentifierPredicate(identifier));
    }

    /**
     * Beacons must match the flag through isSynced; sites pass when they are synced or restored.
     */
    public static List filterBySynced(List beaconRegions, boolean synced) {
        return filterByPredicate(beaconRegions, new SyncedPredicate(synced));
    }

    // Team
    public static List filterByOwner(List teamList, String owner) {
        return filterByPredicate(teamList, new TeamOwnerPredicate(owner));
    }

    public static List filterByTeamId(List teamList, String teamId) {
        return filterByPredicate(teamList, new TeamIdPredicate(teamId));
    }
}

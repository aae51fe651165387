package com.valtenor.sdk;

import android.location.Location;

import com.valtenor.sdk.BCSite.BCSiteState;

import java.util.List;
import java.util.Map;

/**
 * Receives micro-location events: site state changes, entries and exits, device location, batched
 * site caching and syncing, beacons ranged per site, and the serial numbers of beacon visits that
 * began or ended.
 */
interface MicroLocationCallback {
    void onDidDetermineState(BCSite.BCSiteState siteState, BCSite site );

    void onLocationUpdated(Location location);

    void onDidEnterSite(BCSiteInternal site);

    void onSitesCached(List<BCSiteInternal> sites);

    void onDidRangeSites(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> beaconsBySiteID);

    void onDidExitSite(BCSiteInternal site);

    void onSitesSynced(List<BCSiteInternal> sites);

    void onVisitsBegan(List<String> beaconSerialNumbers);

    void onVisitsEnded(List<String> beaconSerialNumbers);
}

package com.valtenor.sdk;

import android.location.Location;

import com.valtenor.sdk.BCSite.BCSiteState;

import java.util.List;
import java.util.Map;

/**
 * Receives micro-location events: site state changes, entries and exits, device location, and
 * batched site or beacon updates and removals.
 */
interface MicroLocationCallback {
    void onSiteStateChanged(BCSite.BCSiteState siteState, BCSite site );

    void onLocationUpdate(Location location);

    void onSiteEntered(BCSiteInternal site);

    void onSitesUpdated(List<BCSiteInternal> sites);

    void onSitesUpdatedWithData(List<BCSiteInternal> sites, Map<String, Boolean> data);

    void onSiteExited(BCSiteInternal site);

    void onSitesRemoved(List<BCSiteInternal> sites);

    void onBeaconsUpdated(List<BCBeaconInternal> beacons);

    void onBeaconsRemoved(List<BCBeaconInternal> beacons);
}

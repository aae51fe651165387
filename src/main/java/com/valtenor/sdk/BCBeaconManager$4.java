package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

/**
 * Forwards site events from the visit tracker and the site manager to the registered callback on the main thread.
 */
class BCBeaconManager$4 implements MicroLocationCallback {

    final BCBeaconManager manager;

    BCBeaconManager$4(BCBeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLocationUpdate(Location location) {
    }

    @Override
    public void onSiteStateDetermined(final BCSite.BCSiteState state, final BCSite site) {
        // Neither state nor site is checked for null before posting.
        manager.runAsync(new BCBeaconManager$4$3(this, state, site));
    }

    @Override
    public void onExitSite(final BCSiteInternal site) {
        // The internal site object is passed to the callback as it is.
        manager.runAsync(new BCBeaconManager$4$1(this, site));
    }

    /**
     * Beacon entry reaches the app through the exit monitor listener instead.
     */
    @Override
    public void onBeaconsEntered(List beacons) {
    }

    @Override
    public void onBeaconsMapped(List exitedRegions, Map enteredBeaconsByRegion) {
    }

    @Override
    public void onEnterSite(final BCSiteInternal site) {
        manager.runAsync(new BCBeaconManager$4$2(this, site));
    }

    @Override
    public void onBeaconsExited(List purged) {
    }

    @Override
    public void onBeaconsRanged(List ranged) {
    }

    @Override
    public void onBeaconsChanged(List enteredBeaconList) {
    }

}

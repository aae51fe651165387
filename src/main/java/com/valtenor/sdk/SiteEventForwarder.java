/*
 * Of the MicroLocationCallback events, only site state, entry and exit are passed on. Each one is
 * wrapped in a delivery Runnable (SiteStateDelivery, SiteEntryDelivery or SiteExitDelivery) and
 * queued through the manager's runAsync. Those tasks reach the registered callback through this
 * object's manager field. Location, visit, ranging and site cache or sync events are dropped here.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

/**
 * Forwards site events from the visit tracker and the site manager to the registered callback on the main thread.
 */
class SiteEventForwarder implements MicroLocationCallback {

    /**
     * Read by the queued delivery tasks to find the manager's current callback.
     */
    final BCBeaconManager manager;

    SiteEventForwarder(BCBeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLocationUpdated(Location location) {
    }

    @Override
    public void onDidDetermineState(final BCSite.BCSiteState state, final BCSite site) {
        manager.runAsync(new SiteStateDelivery(this, state, site));
    }

    @Override
    public void onDidExitSite(final BCSiteInternal site) {
        manager.runAsync(new SiteExitDelivery(this, site));
    }

    @Override
    public void onVisitsBegan(List beaconSerialNumbers) {
    }

    @Override
    public void onDidRangeSites(List sites, Map beaconsBySiteID) {
    }

    @Override
    public void onDidEnterSite(final BCSiteInternal site) {
        manager.runAsync(new SiteEntryDelivery(this, site));
    }

    @Override
    public void onVisitsEnded(List beaconSerialNumbers) {
    }

    @Override
    public void onSitesCached(List sites) {
    }

    @Override
    public void onSitesSynced(List sites) {
    }

}

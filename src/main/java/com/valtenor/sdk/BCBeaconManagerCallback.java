package com.valtenor.sdk;

import java.net.URL;
import java.util.List;

/**
 * The beacon manager callback handles beacon events like enter, exit, ranging and changed states.
 */
public abstract class BCBeaconManagerCallback {

    /**
     * Called when a beacon with an Eddystone URL frame has been discovered, passing the URL of that frame.
     *
     * @param eddystoneURL The URL inside the discovered Eddystone beacon
     */
    public void didDiscoverEddystoneURL(URL eddystoneURL) {
    }


    /**
     * Called when measurements have been discovered for a beacon.
     *
     * @param beacons The discovered measurements
     * @param sensor  The beacon the measurements belong to
     */
    public void didDiscoverMeasurements(List beacons, BCBeacon sensor) {
    }

    /**
     * Called with the newborn beacons that have been ranged.
     *
     * @param beacons These beacons have been ranged by the ValteNor service
     */
    public void didRangeNewbornBeacons(List beacons) {
    }

    /**
     * Called with the iBeacons that have been ranged.
     *
     * @param beacons These beacons have been ranged by the ValteNor service
     */
    public void didRangeIBeacons(List beacons) {
    }

    /**
     * Called with the Eddystone beacons that have been ranged.
     *
     * @param beacons These beacons have been ranged by the ValteNor service
     */
    public void didRangeEddystoneBeacons(List beacons) {
    }

    /**
     * Called with the beacons that have been ranged.
     *
     * @param beacons These beacons have been ranged by the ValteNor service
     */
    public void didRangeBeacons(List beacons) {
    }

    /**
     * Called with the ValteNor beacons that have been ranged.
     *
     * @param beacons These beacons have been ranged by the ValteNor service
     */
    public void didRangeValteNorBeacons(List beacons) {
    }

    /**
     * If the beacon manager has successfully determined a site state, this function is called with the determined state
     * and the site.
     *
     * @param state   The determined state for the site
     * @param newSite The site for which the BCSite State has been determined.
     */
    public void didDetermineState(BCSite.BCSiteState state, BCSite newSite) {
    }

    /**
     * If the beacon manager has successfully determined a beacon state, this function is called with the determined
     * state and the beacon.
     *
     * @param state  The determined state of the beacon
     * @param beacon The beacon for which the state has been determined.
     */
    public void didDetermineState(BCBeacon.BCBeaconState state, BCBeacon beacon) {
    }

    /**
     * Notifies that a site has been exited.
     *
     * @param site A site that has been exited.
     */
    public void didExitSite(BCSite site) {
    }

    /**
     * Notifies that a new site has been entered.
     *
     * @param site A site which has been entered.
     */
    public void didEnterSite(BCSite site) {
    }

    /**
     * Notifies that beacons have been exited.
     *
     * @param beacons beacons which has been exited.
     */
    public void didExitBeacons(List beacons) {
    }

    /**
     * Notifies that new beacons have been entered.
     *
     * @param beacons beacons which has been entered.
     */
    public void didEnterBeacons(List beacons) {
    }

}

/*
 * Base class for scan event listeners whose methods all do nothing by default, so a subclass
 * overrides only the events it handles. The events cover discovery stopping, beacons found or
 * updated, ranged lists by beacon type, caching and syncing.
 */
package com.valtenor.sdk;

import java.util.List;

abstract class ScanEventAdapter {
    void onDiscoveryStopped() {
    }

    void onBeaconFound(BCBeacon beacon) {
    }

    void onNewBornBeaconsRanged(List beacons) {
    }

    void onBeaconUpdated(List beacons, BCBeacon beacon) {

    }

    void onCachedRegionsChanged() {
    }

    void onIBeaconsRanged(List beacons) {
    }

    void onEddystoneBeaconsRanged(List beacons) {
    }

    void onBeaconsRanged(List beacons) {
    }

    void onValteNorBeaconsRanged(List beacons) {
    }

    void onBeaconsCached(List beacons) {
    }

    void onBeaconsSynced(List beacons) {
    }

    void onVisitBeaconsRanged(List beacons) {
    }
}

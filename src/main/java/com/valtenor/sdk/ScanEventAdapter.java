package com.valtenor.sdk;

import java.util.List;

/**
 * Every callback is a no-op, so subclasses override only the events they need.
 */
abstract class ScanEventAdapter {
    void onScanStarted() {
    }

    void onBeaconFound(BCBeacon beacon) {
    }

    void onBeaconsFound(List beacons) {
    }

    void onBeaconUpdated(List beacons, BCBeacon beacon) {

    }

    void onScanStopped() {
    }

    void onBeaconsLost(List beacons) {
    }

    void onSitesFound(List sites) {
    }

    void onSitesLost(List sites) {
    }

    void onRegionsFound(List regions) {
    }

    void onRegionsLost(List regions) {
    }

    void onNotificationsFound(List notifications) {
    }

    void onNotificationsLost(List notifications) {
    }
}

/*
 * Receives scan events as a ScanEventAdapter and turns each one worth reporting into a delivery
 * task for the manager's runAsync; those tasks read the manager's callback when they run. Null or
 * empty lists are never queued. Two of the range handlers copy the list first, and the others pass
 * the caller's list as it is.
 */
package com.valtenor.sdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards scan events from the internal beacon manager to the registered callback on the main thread.
 */
class ScanEventForwarder extends ScanEventAdapter {
 
    final BCBeaconManager manager;

    ScanEventForwarder(BCBeaconManager manager) {
        this.manager = manager;
    }

    @Override
    void onDiscoveryStopped() {
        // Removes the observer registered under the manager's uniqueTag; with no internal manager,
        // nothing is done.
        if (manager.mBeaconManagerInternal != null) {
            manager.mBeaconManagerInternal.removeObserver(manager.uniqueTag);
        }
    }

    @Override
    void onBeaconFound(final BCBeacon beacon) {
        // Only beacons that have shown an Eddystone URL frame and carry Eddystone data are
        // handled. The URL text is parsed first, and a malformed URL is logged and not delivered.
        if (beacon != null && beacon.hasDiscoveredEddystoneURLFrame() && beacon.getEddystone() != null) {
            try {
                URL eddystoneUrl = new URL(beacon.getEddystone().getURL());
                manager.runAsync(new EddystoneUrlDelivery(this, eddystoneUrl));
            } catch (MalformedURLException e) {
                BCLog.Log.d("BCBeaconManager", "%s, url: %s", e, beacon.getEddystone().getURL());
            }
        }
    }

    @Override
    void onNewBornBeaconsRanged(List beacons) {
        if (beacons != null && beacons.size() > 0) {
            manager.runAsync(new RangedNewbornBeaconsDelivery(this, beacons));
        }
    }

    @Override
    void onBeaconUpdated(List beacons, BCBeacon beacon) {
        // The list handed in here goes to MeasurementsDelivery as the measurements, together with
        // the beacon.
        if (beacons != null && beacons.size() > 0) {
            manager.runAsync(new MeasurementsDelivery(this, beacons, beacon));
        }
    }

    @Override
    void onIBeaconsRanged(final List beacons) {
        if (beacons != null && beacons.size() > 0) {

            manager.runAsync(new RangedIBeaconsDelivery(this, beacons));
        }
    }

    @Override
    void onEddystoneBeaconsRanged(final List beacons) {
        if (beacons != null && beacons.size() > 0) {
            manager.runAsync(new RangedEddystoneBeaconsDelivery(this, beacons));
        }
    }

    @Override
    void onBeaconsRanged(List beacons) {
        if (beacons != null && beacons.size() > 0) {
            // copy the list so that it is not changed while the callback runs
            final List rangedBeacons = new ArrayList(beacons);
            manager.runAsync(new RangedBeaconsDelivery(this, rangedBeacons));
        }
    }

    @Override
    void onValteNorBeaconsRanged(List beacons) {
        if (beacons != null && beacons.size() > 0) {
            // copy the list so that it is not changed while the callback runs
            final List rangedBeacons = new ArrayList(beacons);
            manager.runAsync(new RangedValteNorBeaconsDelivery(this, rangedBeacons));
        }
    }
}

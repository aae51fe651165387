/*
 * Ends visits for beacons dropped from the beacon list by passing their serial numbers to the
 * visit tracker. Additions are ignored, and hasItems always reports false.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

class BeaconListCallback implements ListListener {
    final VisitTracker visitTracker;

    BeaconListCallback(VisitTracker visitTracker) {
        this.visitTracker = visitTracker;
    }

    @Override
    public void onItemsAdded(List list) {

    }

    @Override
    public boolean hasItems() {
        return false;
    }

    @Override
    public void onItemsRemoved(List list) {
        List<String> serialNumbers = new ArrayList<>();
        for (BCBeacon device : (List<BCBeacon>) list) {
            // Beacons without a serial are skipped, since visits are keyed by serial.
            if(device.getSerialNumber() != null) {
                serialNumbers.add(device.getSerialNumber());
            }
        }

        visitTracker.endVisits(serialNumbers);
    }
}

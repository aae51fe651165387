/*
 * Passes each ranged batch to the visit tracker: it first begins or updates visits, then uses the
 * returned per-serial beacon map to refresh last-ranged times and stored copies.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

class RangingCallback extends ScanEventAdapter {
    final VisitTracker visitTracker;

    RangingCallback(VisitTracker visitTracker) {
        this.visitTracker = visitTracker;
    }

    @Override
    public void onVisitBeaconsRanged(List beacons) {

        if (beacons == null || beacons.size() <= 0) return;
        // Nothing is tracked while the tracker is disabled.
        if (!visitTracker.isEnabled()) return;

        Map<String, BCBeaconInternal> beaconUpdatesBySerialNumber = visitTracker.updateVisits(beacons);

        // apply updates from ranged beacons to beacon visits
        visitTracker.applyRangedUpdates(beaconUpdatesBySerialNumber);
    }
}

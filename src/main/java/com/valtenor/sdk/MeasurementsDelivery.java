/*
 * ScanEventForwarder.onBeaconUpdated builds this and runs it through the manager's runAsync. The
 * callback is fetched only when the task runs, so if it has been cleared by then the measurements
 * are dropped.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Delivers a beacon's new measurements to the callback.
 */
class MeasurementsDelivery implements Runnable {

    final ScanEventForwarder listener;

    final List measurements;

    final BCBeacon beacon;

    MeasurementsDelivery(ScanEventForwarder listener, List measurements, BCBeacon beacon) {
        this.listener = listener;
        this.measurements = measurements;
        this.beacon = beacon;
    }

    @Override
    public void run() {
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didDiscoverMeasurements(measurements, beacon);
        }
    }

}

/*
 * Runnable carrying one beacon and its determined state; when run it fetches the manager's
 * callback at that moment and calls didDetermineState, doing nothing if no callback is set.
 */
package com.valtenor.sdk;

/**
 * Run state for beacon callback.
 */
class BeaconStateDelivery implements Runnable {

    final BCBeaconManager manager;

    final BCBeacon.BCBeaconState state;

    final BCBeacon beacon;

    BeaconStateDelivery(BCBeaconManager manager, BCBeacon.BCBeaconState state, BCBeacon beacon) {
        this.manager = manager;
        this.state = state;
        this.beacon = beacon;
    }

    @Override
    public void run() {
        BCBeaconManagerCallback callback = manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didDetermineState(state, beacon);
        }
    }

}

/*
 * Runnable made by BeaconEntryExitForwarder that hands a list of entered beacons to
 * didEnterBeacons on the manager's callback, read when run; with no callback the list is dropped.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Beacons entered run.
 */
class BeaconsEnteredDelivery implements Runnable {
 
 final BeaconEntryExitForwarder listener;
 
 final List beacons;
 
    BeaconsEnteredDelivery(BeaconEntryExitForwarder listener, List beacons) {
        this.listener = listener;
        this.beacons = beacons;
    }

    @Override
    public void run() {
     BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
     if (callback != null) {
      callback.didEnterBeacons(beacons);
     }
    }

}

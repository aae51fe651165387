package com.valtenor.sdk;

import java.util.List;

/**
 * Beacons entered run.
 */
class BCBeaconManager$5$1 implements Runnable {
 
 final BCBeaconManager$5 listener;
 
 final List beacons;
 
    BCBeaconManager$5$1(BCBeaconManager$5 listener, List beacons) {
        this.listener = listener;
        this.beacons = beacons;
    }

    @Override
    public void run() {
     // The callback is read at run time, so one cleared after posting receives nothing.
     BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
     if (callback != null) {
      callback.didEnterBeacons(beacons);
     }
    }

}

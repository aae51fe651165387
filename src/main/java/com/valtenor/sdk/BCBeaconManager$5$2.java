package com.valtenor.sdk;

import java.util.List;

/**
 * Run beacons exited.
 */
class BCBeaconManager$5$2 implements Runnable {
 
 final BCBeaconManager$5 listener;
 
 final List beacons;
 
    BCBeaconManager$5$2(BCBeaconManager$5 listener, List beacons) {
        this.listener = listener;
        this.beacons = beacons;
    }

    @Override
    public void run() {
     // The callback is read at run time, so one cleared after posting receives nothing.
     BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
     if (callback != null) {
      callback.didExitBeacons(beacons);
     }
    }

}

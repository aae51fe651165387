package com.valtenor.sdk;

import java.util.List;

/**
 * Delivers ranged ValteNor beacons to the callback.
 */
class BCBeaconManager$3$6 implements Runnable {

    final BCBeaconManager$3 listener;
    
    final List beacons;
    
    BCBeaconManager$3$6(BCBeaconManager$3 listener, List beacons) {
        this.listener = listener;
        this.beacons = beacons;
    }

    @Override
    public void run() {
     // The callback is read at run time, so one cleared after posting receives nothing.
     BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
     if (callback != null) {
      callback.didRangeValteNorBeacons(beacons);
     }
    }

}

/*
 * ScanEventForwarder.onValteNorBeaconsRanged queues this through runAsync with a copy of the list,
 * so later changes to the source list do not reach the callback. A null callback drops it.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Delivers ranged ValteNor beacons to the callback.
 */
class RangedValteNorBeaconsDelivery implements Runnable {

    final ScanEventForwarder listener;
    
    final List beacons;
    
    RangedValteNorBeaconsDelivery(ScanEventForwarder listener, List beacons) {
        this.listener = listener;
        this.beacons = beacons;
    }

    @Override
    public void run() {
     BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
     if (callback != null) {
      callback.didRangeValteNorBeacons(beacons);
     }
    }

}

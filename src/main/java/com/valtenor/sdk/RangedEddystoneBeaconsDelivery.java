/*
 * ScanEventForwarder.onEddystoneBeaconsRanged creates this with the list it was given, not a copy.
 * The callback is read at run time, and nothing is delivered when it is null.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Delivers ranged Eddystone beacons to the callback.
 */
class RangedEddystoneBeaconsDelivery implements Runnable {

    final ScanEventForwarder listener;
    
    final List beacons;
    
    RangedEddystoneBeaconsDelivery(ScanEventForwarder listener, List beacons) {
        this.listener = listener;
        this.beacons = beacons;
    }

    @Override
    public void run() {
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didRangeEddystoneBeacons(beacons);
        }
    }

}

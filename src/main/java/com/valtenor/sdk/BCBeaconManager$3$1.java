package com.valtenor.sdk;

import java.net.URL;

/**
 * Run eddystone discovered.
 */
class BCBeaconManager$3$1 implements Runnable {

    final BCBeaconManager$3 listener;

    final URL url;

    BCBeaconManager$3$1(BCBeaconManager$3 listener, URL url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void run() {
        // The callback is read at run time, so one cleared after posting receives nothing.
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didDiscoverEddystoneURL(url);
        }
    }

}

/*
 * Runnable holding a discovered Eddystone URL and the ScanEventForwarder that made it; when run it
 * passes the URL to didDiscoverEddystoneURL on the manager's callback, doing nothing if none is
 * set.
 */
package com.valtenor.sdk;

import java.net.URL;

/**
 * Run eddystone discovered.
 */
class EddystoneUrlDelivery implements Runnable {

    final ScanEventForwarder listener;

    final URL url;

    EddystoneUrlDelivery(ScanEventForwarder listener, URL url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void run() {
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didDiscoverEddystoneURL(url);
        }
    }

}

package com.valtenor.sdk;

/**
 * Enter site run.
 */
class BCBeaconManager$4$2 implements Runnable {
 
 final BCBeaconManager$4 listener;
 
 final BCSite site;
 
    BCBeaconManager$4$2(BCBeaconManager$4 listener, BCSite site) {
        this.listener = listener;
        this.site = site;
    }

    @Override
    public void run() {
        // The callback is read at run time, so one cleared after posting receives nothing.
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didEnterSite(site);
        }
    }

}

/*
 * Runnable that hands one entered site to the beacon manager's callback when it runs, and does
 * nothing if no callback is set.
 */
package com.valtenor.sdk;

/**
 * Enter site run.
 */
class SiteEntryDelivery implements Runnable {
 
 final SiteEventForwarder listener;
 
 final BCSite site;
 
    SiteEntryDelivery(SiteEventForwarder listener, BCSite site) {
        this.listener = listener;
        this.site = site;
    }

    @Override
    public void run() {
        // The callback is looked up at run time, not when the task was queued.
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didEnterSite(site);
        }
    }

}

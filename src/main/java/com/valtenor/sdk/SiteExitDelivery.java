/*
 * Runnable that reports one exited site to the beacon manager's callback when it runs, and skips
 * delivery if no callback is set at that moment.
 */
package com.valtenor.sdk;

/**
 * Exit site run.
 */
class SiteExitDelivery implements Runnable {

    final SiteEventForwarder listener;
    
    final BCSite site;
    
    SiteExitDelivery(SiteEventForwarder listener, BCSite site) {
        this.listener = listener;
        this.site = site;
    }

    @Override
    public void run() {
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        if (callback != null) {
            callback.didExitSite(site);
        }
    }

}

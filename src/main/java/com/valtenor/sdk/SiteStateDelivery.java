/*
 * Runnable carrying one site and the state determined for it to the beacon manager's callback.
 * SiteEventForwarder queues it, and it looks up the callback only when run.
 */
package com.valtenor.sdk;

/**
 * Delivers a determined site state to the callback.
 */
class SiteStateDelivery implements Runnable {
 
 final SiteEventForwarder listener;
 
 final BCSite.BCSiteState state;
 
 final BCSite site;
 
    SiteStateDelivery(SiteEventForwarder listener, BCSite.BCSiteState state, BCSite site) {
        this.listener = listener;
        this.state = state;
        this.site = site;
    }

    @Override
    public void run() {
        BCBeaconManagerCallback callback = listener.manager.getBeaconManagerCallback();
        // With no callback registered the state is dropped, not kept for later.
        if (callback != null) {
            callback.didDetermineState(state, site);
        }
    }

}

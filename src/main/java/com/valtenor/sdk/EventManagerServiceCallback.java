/*
 * Ties the service lifecycle to BCEventManager: on start it initialises the manager, prunes stored
 * events and then posts those not yet posted; on stop it cleans the manager up. Scan, result and
 * error callbacks do nothing.
 */
package com.valtenor.sdk;

import java.util.Date;

/* package */ class EventManagerServiceCallback implements IValteNorSDKServiceCallback {

    final BCEventManager eventManager;

    @Override
    public void onDidStartService() {
        BCLog.Log.d("BCEventManager", "onDidStartService");
        eventManager.init();

        // The cutoff is 1000*60*60*24*3 = 259200000 ms before now; the long literals keep the
        // product in long arithmetic.
        Date pruneDate = new Date(System.currentTimeMillis() - (1000L * 60L * 60L * 24L * 3L)); //delete Events older than 3 days

        //prune events
        if (eventManager.mLocalStorageManager != null && eventManager.mLocalStorageManager.get() != null) {
            LocalStorageManager localStorageManager = (LocalStorageManager) eventManager.mLocalStorageManager.get();
            // Pruning is skipped when the storage reference is unset or holds nothing, and
            // unposted events are still posted afterwards.
            localStorageManager.pruneEvents(pruneDate, 2000);
        }

        eventManager.postUnPostedEventsFromLocalStore();
    }

    @Override
    public void onScanStart(String scanId, long timestamp) {
    }

    @Override
    public void onDidStopService() {
        eventManager.cleanUp();
    }

    @Override
    public void onScanStop(String scanId, long timestamp) {
    }

    @Override
    public void onScanResult(String json) {
    }

    @Override
    public void onDidFailWithError(BCError e) {
    }

     EventManagerServiceCallback(BCEventManager eventmanager) {
        super();
        eventManager = eventmanager;
    }
}

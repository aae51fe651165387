/*
 * Runs visit housekeeping when the SDK service starts. It prunes stored visits against a three-day
 * cutoff, restores open or recently ranged visits into memory, and then posts stored visits that
 * remain unsent. Other service and scan events are ignored.
 */
package com.valtenor.sdk;

import java.util.Date;

class ServiceCallback implements IValteNorSDKServiceCallback {
    final VisitTracker visitTracker;

    ServiceCallback(VisitTracker visitTracker) {
        this.visitTracker = visitTracker;
    }

    @Override
    public void onDidFailWithError(BCError error) {

    }

    @Override
    public void onDidStartService() {
        BCLog.Log.d(VisitTracker.TAG, "onDidStartService");

        // 259200000 ms is 72 hours, so the cutoff is three days before now.
        Date ttlDate = new Date(System.currentTimeMillis() -
               259200000L);

        // the storage client that handles beacon visits
        LocalStorageManager storageClient =
                visitTracker.listenerRef != null ? visitTracker.listenerRef.get() : null;

        // cleanup old beacon visits
        if (storageClient != null) {
            // Pruning is skipped when the storage reference is unset or has been cleared.
            storageClient.pruneBeaconVisits(ttlDate, 2000);
        }

        // restore visits from database
        visitTracker.restoreVisits();
        visitTracker.postStoredVisits();
    }

    @Override
    public void onDidStopService() {

    }

    @Override
    public void onScanStart(String scanId, long timestamp) {

    }

    @Override
    public void onScanStop(String scanId, long timestamp) {

    }

    @Override
    public void onScanResult(String result) {

    }
}

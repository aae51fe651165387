/*
 * Reacts to the SDK service starting and stopping while holding the beacon manager's monitor. On
 * start it calls init unless the manager is already attached; on stop it clears the attached flag.
 * All other service events are ignored.
 */
package com.valtenor.sdk;

/**
 * Service listener.
 */
class ServiceAttachCallback implements IValteNorSDKServiceCallback {

    final BCBeaconManager manager;

    ServiceAttachCallback(BCBeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDidStartService() {
        synchronized (manager) {
            // init runs only while bAttached is false, and the lock keeps this check from
            // interleaving with a concurrent stop.
            if (!manager.bAttached) {
                manager.init();
            }
        }
    }

    @Override
    public void onDidStopService() {
        synchronized (manager) {
            manager.bAttached = false;
        }
    }

    @Override
    public void onDidFailWithError(BCError error) {
    }

    @Override
    public void onScanResult(String result) {
    }

    @Override
    public void onScanStart(String scanId, long timestamp) {
    }

    @Override
    public void onScanStop(String scanId, long timestamp) {
    }
}

/*
 * Defers zone monitor setup until the SDK service is running: startMonitoringZones registers this
 * listener when no service context exists yet, and onDidStartService then runs
 * initZoneMonitorInternal. Error, stop and scan events are ignored.
 */
package com.valtenor.sdk;

class ServiceStateListener implements IValteNorSDKServiceCallback {
    final ZoneMonitorInternal zoneMonitor;
    ServiceStateListener (ZoneMonitorInternal monitor) { zoneMonitor = monitor; }

    @Override
    public void onDidFailWithError(BCError error) {

    }

    @Override
    public void onDidStartService() {
        BCLog.Log.d("BCZoneMonitorInternal", "onDidStartService called back.");
        zoneMonitor.initZoneMonitorInternal();
    }

    @Override
    public void onDidStopService() {

    }

    @Override
    public void onScanResult(String result) {
    }

    @Override
    public void onScanStart(String scanUUID, long startTimestamp) {
    }

    @Override
    public void onScanStop(String scanUUID, long timestamp) {
    }
}

package com.valtenor.sdk;

/**
 * Reports scanner start and stop, per-service-UUID scan start and stop, and each scan record.
 */
interface BLEScannerCallback {

    void onStarted();

    void onStopped();

    void onScanStarted(String serviceUUID, long value);

    void onScanStopped(String serviceUUID, long value);

    void onScanRecord(ScanRecord scanRecord);
}

package com.valtenor.sdk;

/**
 * Reports Bluetooth being switched on and off, the start and stop of each scan (its scan id and
 * the time in milliseconds), and each scan record.
 */
interface BLEScannerCallback {

    void onBluetoothEnabled();

    void onBluetoothDisabled();

    void onScanStarted(String scanId, long timestamp);

    void onScanStopped(String scanId, long timestamp);

    void onScanRecord(ScanRecord scanRecord);
}

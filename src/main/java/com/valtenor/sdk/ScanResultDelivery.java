/*
 * Runs on the scanner's handler thread, turning one raw BLE callback into a ScanRecord and passing
 * it to the scanner's listener.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

class ScanResultDelivery implements Runnable {

    final ScheduledBleScanner scanner;
    final BluetoothDevice device;
    final String deviceName;
    final int rssi;
    final byte[] scanRecord;

    ScanResultDelivery(ScheduledBleScanner scanner, BluetoothDevice device,
                       String deviceName, int rssi, byte[] scanRecord) {
        this.scanner = scanner;
        this.device = device;
        this.deviceName = deviceName;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Override
    public void run() {

        // The scan ID and timestamp are read when this runs, not when the device was seen, so a
        // delayed post gets the later time and the current scan ID.
        ScanRecord record = new ScanRecord(
                device,
                scanner.getScanId(),
                new Date(),
                deviceName,
                rssi,
                scanRecord
        );

        // The listener is read once, so the null check and the call use the same listener. With no
        // listener, the record is dropped.
        BLEScannerCallback callback = scanner.listener;

        if (callback != null) {
            callback.onScanRecord(record);
        }

    }
}

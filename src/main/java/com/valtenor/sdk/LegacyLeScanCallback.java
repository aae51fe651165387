/*
 * Adapter for the pre-Lollipop scan API that forwards each advertisement to the owning scanner's
 * onDeviceFound, taking the name from the BluetoothDevice.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LegacyLeScanCallback implements  BluetoothAdapter.LeScanCallback{
    final LegacyLeScanner scanner;
    LegacyLeScanCallback(LegacyLeScanner bleScanner){
        super();
        scanner = bleScanner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        scanner.onDeviceFound(device, device.getName(), rssi, scanRecord);
    }
}

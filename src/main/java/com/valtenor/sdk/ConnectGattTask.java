/*
 * Opens the GATT connection for the current command on the main looper. The result goes into the
 * manager's shared gatt, so GattEventHandler's callbacks and the later disconnect and close all
 * act on the same object.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

class ConnectGattTask implements Runnable {
    final CommandPeripheralHandler owner;
    final BluetoothDevice device;

    ConnectGattTask(CommandPeripheralHandler handler, BluetoothDevice device) {
        this.owner = handler;
        this.device = device;
    }

    @Override
    public void run() {
        // From Android M onward, TRANSPORT_LE asks for a low-energy link; older versions use the
        // overload without a transport argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.owner.owner.gatt = this.device.connectGatt(ValteNorSDKService.getServiceContext(), false, this.owner.owner.gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            this.owner.owner.gatt = this.device.connectGatt(ValteNorSDKService.getServiceContext(), false, this.owner.owner.gattCallback);
        }

        // A null gatt fails the current command through onCommandFailed, which finishes it and
        // reports error -1.
        if (this.owner.owner.gatt == null) {
            // connection wasn't successful
            this.owner.onCommandFailed(this.owner.owner.currentCommand, new BCError(-1, "BluetoothGatt is null"));
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop onward, it asks for the high-priority, shorter-interval connection.
            this.owner.owner.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        this.owner.owner.updateProgress(this.owner.owner.currentCommand, 15, "Connecting...");
        BCLog.Log.d(BeaconCommandManager.TAG, "start to connect %s", this.device.getAddress());
    }

}

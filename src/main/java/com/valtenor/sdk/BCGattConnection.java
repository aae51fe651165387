package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

/**
 * The GATT link a command runs over, given to it by BeaconCommandManager: finds and connects the
 * beacon, hands out the connected gatt and the beacon's configuration service, and takes the
 * command's end.
 */
interface BCGattConnection {
    BluetoothDevice findPeripheral(String peripheralUUID);

    void connectPeripheral(BluetoothDevice peripheral);

    void disconnectPeripheral(BluetoothDevice peripheral);

    BluetoothGatt getGatt();

    BluetoothGattService getService();

    void onCommandFinished(BCBeaconCommand command);

    void onCommandFailed(BCBeaconCommand command, BCError error);
}

/*
 * Runs on the main looper for each characteristic notification that GattEventHandler posts. It
 * hands the characteristic to the current command, or, when no command is running, calls
 * finishCommand(null) to tear down any open gatt.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicChangedTask implements Runnable {
    final GattEventHandler owner;
    final BluetoothGattCharacteristic characteristic;
    CharacteristicChangedTask(GattEventHandler handler, BluetoothGattCharacteristic characteristic) {
        this.owner = handler;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        BCLog.Log.d(BeaconCommandManager.TAG, "onCharacteristicChanged is called %s", this.characteristic.getUuid().toString());
        if (this.owner.owner.currentCommand != null) {
            this.owner.owner.currentCommand.dispatchResponse(this.characteristic);
        } else {
            this.owner.owner.finishCommand(null);
        }
    }
}

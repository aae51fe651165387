/*
 * Posted to the main looper by GattEventHandler after a successful characteristic write; it passes
 * the characteristic to the current command and does nothing when no command is running.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicWrittenTask implements Runnable {
    final GattEventHandler owner;
    final BluetoothGattCharacteristic characteristic;
    CharacteristicWrittenTask(GattEventHandler handler, BluetoothGattCharacteristic characteristic) {
        this.owner = handler;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        if (this.owner.owner.currentCommand != null) {
            this.owner.owner.currentCommand.dispatchResponse(this.characteristic);
        }
    }
}

package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Runs on the command's main handler to turn on indications for one characteristic. It enables
 * them locally and writes the enable value to the characteristic's configuration descriptor. It
 * then makes IndicatorCallback the command's current callback, so the descriptor-write result and
 * later indications reach it.
 */
class EnableNotificationTask implements Runnable {
    final DiscoverCallback callback;
    final BluetoothGattCharacteristic characteristic;

    EnableNotificationTask(DiscoverCallback cb, BluetoothGattCharacteristic characteristc) {
        callback = cb;
        characteristic = characteristc;
    }

    @Override
    public void run() {
        try {
            callback.command.gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            callback.command.gatt.writeDescriptor(descriptor);
            callback.command.setCurrentCallback(callback.command.dataCallback);
            BCLog.Log.d("BCBeaconRequestDataCommand", "set char notification and write control data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

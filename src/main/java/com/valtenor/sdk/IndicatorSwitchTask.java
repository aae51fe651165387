/*
 * Switches indications on the indicator characteristic on or off. It first sets the local
 * notification flag, then writes the client configuration descriptor with the enable-indication or
 * disable value. Exceptions are printed and swallowed.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

class IndicatorSwitchTask implements Runnable {
    final BCBeaconCommand command;

    final BluetoothGatt gatt;

    final BluetoothGattCharacteristic charIndicator;

    final boolean enable;

    IndicatorSwitchTask(BCBeaconCommand command, BluetoothGatt gatt, BluetoothGattCharacteristic charIndicator, boolean enable) {
        this.command = command;
        this.gatt = gatt;
        this.charIndicator = charIndicator;
        this.enable = enable;
    }

    @Override
    public void run() {
        try {
            gatt.setCharacteristicNotification(charIndicator, enable);
            // If the characteristic has no such descriptor, this returns null and setValue throws;
            // the catch absorbs it and nothing is written.
            BluetoothGattDescriptor clientConfig = charIndicator.getDescriptor(BCBeaconCommand.CLIENT_CONFIG_DESCRIPTOR_UUID);
            clientConfig.setValue((enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
            BCLog.Log.d("BCBeaconCommand", "enable indicator %s", enable);
            // The value must be set first, because writeDescriptor sends the value stored on the
            // descriptor.
            gatt.writeDescriptor(clientConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

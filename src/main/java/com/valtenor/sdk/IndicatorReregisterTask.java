/*
 * Turns local notifications for the indicator characteristic back on after a login is accepted;
 * LoginStatusHandler posts it to the command's main handler. It sets only the local notification
 * flag and writes no descriptor. Any exception is printed and swallowed.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

class IndicatorReregisterTask implements Runnable {
    final LoginStatusHandler handler;

    IndicatorReregisterTask(LoginStatusHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            BCBeaconCommand command = handler.command;
            if (command.gattConnection != null) {
                BluetoothGatt gatt = command.gattConnection.getGatt();
                BluetoothGattService service = command.gattConnection.getService();
                // Without a gatt or a service, the notification is not re-enabled.
                if (gatt != null && service != null) {
                    gatt.setCharacteristicNotification(
                            service.getCharacteristic(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID),
                            true
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

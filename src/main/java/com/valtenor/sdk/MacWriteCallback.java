/*
 * Last step of the settings write. After the MAC goes out, an indicator response is only logged
 * and a control response calls the command's finishSettingsWrite. owner.owner.owner.owner walks
 * BulkDataNotifyCallback, BulkDataCallback and IvWriteCallback to the command.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

import static com.valtenor.sdk.BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID;
import static com.valtenor.sdk.BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID;

class MacWriteCallback implements CommandCallback {
    final BulkDataNotifyCallback owner;

    MacWriteCallback(BulkDataNotifyCallback instance) {
        owner = instance;
    }

    @Override
    public void dispatchResponse(Object obj) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing mac back, uuid %s", characteristic.getUuid());
        if (characteristic.getUuid().compareTo(INDICATOR_CHARACTERISTIC_UUID) == 0) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing mac response indicator: [%s]", HexUtils.toHexString(characteristic.getValue()));
        } else if (characteristic.getUuid().compareTo(CONTROL_CHARACTERISTIC_UUID) == 0) {
            // Finishing is triggered by the control response, not by the indicator.
            owner.owner.owner.owner.finishSettingsWrite();
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing mac response control: [%s]", HexUtils.toHexString(characteristic.getValue()));
        }
    }
}

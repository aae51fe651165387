package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives GATT results for a RequestDataCommand once indications are on. A written descriptor
 * starts sending the current part. A write acknowledgement on the data characteristic sends the
 * next piece of that part. An indication on the indicator characteristic is passed on for
 * reassembly as response data.
 */
class IndicatorCallback implements BCBeaconCommand.CommandCallback {
    final RequestDataCommand command;

    IndicatorCallback(RequestDataCommand cmd) {
        command = cmd;
    }

    @Override
    public void dispatchResponse(Object value) {
        if (value instanceof BluetoothGattDescriptor) {
            // descriptor written, start sending
            BCLog.Log.d("BCBeaconRequestDataCommand", "ondescriptorwrite called back");
            BluetoothGattCharacteristic writeChar = command.service.getCharacteristic(RequestDataCommand.DATA_CHARACTERISTIC_UUID);
            command.sendPart(writeChar);
            command.notifyWriteProgress(25, "Sending...");
            return;
        }

        // Any value that is not a descriptor is taken to be a characteristic; a null value fails
        // the command.
        final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) value;
        if (characteristic == null) {
            command.fail("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null.");
            return;
        }
        BCLog.Log.d("BCBeaconRequestDataCommand", "callbackReadIndicatorCharacteristic is called with char uuid:%s", characteristic.getUuid());

        // read data back
        if (characteristic.getUuid().compareTo(RequestDataCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
            BCLog.Log.d("BCBeaconRequestDataCommand", "indicator read ");
            byte[] characteristicValue = characteristic.getValue();
            command.handleMilkWithoutWait(characteristicValue);
        } else if (characteristic.getUuid().compareTo(RequestDataCommand.DATA_CHARACTERISTIC_UUID) == 0) {
            // sent part
            if (command.sentOffset < command.requestBytes.length) {
                BCLog.Log.d("BCBeaconRequestDataCommand", "%d of %d is sent, sending next part.", Integer.valueOf(command.sentOffset), Integer.valueOf(command.requestBytes.length));
                command.sendPart(characteristic);
            }
        } else {
            BCLog.Log.d("BCBeaconRequestDataCommand", "unknown uuid:%s", characteristic.getUuid());
        }
    }
}

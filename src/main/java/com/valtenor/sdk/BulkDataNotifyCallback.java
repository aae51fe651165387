/*
 * Streams the remaining bulk settings chunks and then the MAC. It reaches the command through
 * three owner links: BulkDataCallback, IvWriteCallback, then the command. A descriptor write,
 * logged as a notification state change, triggers a chunk. Each later response on the control
 * characteristic sends the next chunk until bulkOffset reaches totalLength, after which the MAC is
 * written and MacWriteCallback takes over. Responses on other characteristics are only logged.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

import static com.valtenor.sdk.BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID;

class BulkDataNotifyCallback implements CommandCallback {
    final BulkDataCallback owner;

    BulkDataNotifyCallback(BulkDataCallback instance) {
        owner = instance;
    }

    @Override
    public void dispatchResponse(Object obj) {
        if (obj instanceof BluetoothGattDescriptor) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writeBulkData, notification state is changed");
            owner.owner.owner.writeNextBulkChunk();
        } else {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
            if (characteristic.getUuid().compareTo(CONTROL_CHARACTERISTIC_UUID) == 0) {
                if (owner.owner.owner.bulkOffset < owner.owner.owner.totalLength) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write bulk next ...");
                    owner.owner.owner.writeNextBulkChunk();
                } else {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write bulk data writeFirmwareStreamDataall done ...");
                    owner.owner.owner.writeMacData(owner.owner.owner.mac);
                    owner.owner.owner.setCurrentCallback(new MacWriteCallback(this));
                }
            } else {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "char found: %s", obj.getClass().getSimpleName());
            }
        }
    }
}

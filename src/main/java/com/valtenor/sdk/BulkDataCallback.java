/*
 * Reacts to the response after the IV write by sending the bulk settings data in its 18-byte
 * blocks and handing later responses to BulkDataNotifyCallback.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

class BulkDataCallback implements CommandCallback {
    final IvWriteCallback owner;

    BulkDataCallback(IvWriteCallback instance) {
        owner = instance;
    }
    @Override
    public void dispatchResponse(Object obj) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
        // owner.owner is the command; 18 matches the block size built in buildBulkData.
        owner.owner.writeBulkData(owner.owner.bulkData, 18);
        owner.owner.setCurrentCallback(new BulkDataNotifyCallback(this));
    }
}

/*
 * Handles the end of GATT service discovery for a RequestDataCommand. It marks the command
 * connected and takes the first request part. Then it either hands indication setup to the main
 * handler or repeats discovery while discoverRetries lasts.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

class DiscoverCallback implements BCBeaconCommand.CommandCallback {
    final RequestDataCommand command;

    DiscoverCallback(RequestDataCommand c) {
        command = c;
    }

    @Override
    public void dispatchResponse(Object value) {
        BCLog.Log.d("BCBeaconRequestDataCommand", "discoverService finished.");
        command.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
        command.notifyWriteProgress(20, "Connected...");

        // When the queue is empty, nextRequest has already finished the command, so only progress
        // is reported here.
        if (!command.nextRequest()) {
            command.notifyWriteProgress(21, "sending request fail.");
            return;
        }
        if (!command.initGatt()) {
            command.fail("getBeaconCommandManagerCallback is null.");
            return;
        }

        BluetoothGattCharacteristic readChar = command.service.getCharacteristic(RequestDataCommand.INDICATOR_CHARACTERISTIC_UUID);
        final BluetoothGattCharacteristic writeChar = command.service.getCharacteristic(RequestDataCommand.DATA_CHARACTERISTIC_UUID);

        // Both characteristics are needed: responses arrive as indications on the read one, and
        // request parts go out on the write one.
        if (readChar != null && writeChar != null) {
            // enable indications on the read characteristic
            command.mainHandler.post(new EnableNotificationTask(this, readChar));
        } else {
            // Each rediscovery result comes back into dispatchResponse, which polls another request buffer
            // and resets discoverRetries.
            if (command.discoverRetries > 0) {
                // characteristics missing, discover services again
                BCLog.Log.d("BCBeaconRequestDataCommand", "readChar and writeChar are null, re-discover service again");
                command.gatt.discoverServices();

                command.setCurrentCallback(command.discoverCallback);
                command.discoverRetries--;
            } else {
                command.fail("missing read or write char in gatt service");
            }
        }
    }

}

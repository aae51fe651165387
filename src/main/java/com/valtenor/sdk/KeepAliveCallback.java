/*
 * Holds the connection open while the firmware and settings downloads run, then starts the
 * firmware write once the API has succeeded. Each round needs two responses, a control write and
 * an indicator value, tracked in dataWritten and indicatorReceived. lastError, updated by the API
 * callbacks, decides whether to write firmware, fail, or send another status request to keep the
 * beacon answering. Any response outside the KEEP_ALIVE state fails the command.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS;
import static com.valtenor.sdk.BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID;
import static com.valtenor.sdk.BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID;

class KeepAliveCallback implements CommandCallback {
    /**
     * Set when an indicator arrives while lastError is 0; nothing here clears it.
     */
    boolean statusOk;
    boolean dataWritten;
    boolean indicatorReceived;
    final BeaconCommandBase owner;

    KeepAliveCallback(BeaconCommandBase instance) {
        owner = instance;
        statusOk = false;
        dataWritten = false;
        indicatorReceived = false;
    }

    @Override
    public void dispatchResponse(Object obj) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
        // ReadStatusCallback sets KEEP_ALIVE before installing this callback, so any other state
        // means the command has moved on or failed.
        if (owner.getState() != BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
            owner.hexFirmwareRequest.cancel();
            owner.cacheRequest.cancel();
            owner.fail("Incorrect state.");
            owner.notifyWriteProgress(0, "Fail: incorrect state.");
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "command state is %s", owner.getState());
        } else {
            if (characteristic.getUuid().compareTo(INDICATOR_CHARACTERISTIC_UUID) == 0) {
                indicatorReceived = true;
                // Code 0 is set once the future-settings response has been handled in
                // OperationListener.
                if (owner.lastError.getStatusCode() == 0) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "api returned with no error, go on writing fw and settings sequence.");
                    statusOk = true;
                } else {
                    // Integer.MAX_VALUE is the initial value, meaning no API result yet; it is not
                    // treated as an error and the round continues.
                    if (owner.lastError.getStatusCode() != Integer.MAX_VALUE) {
                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "error: api returned with error code :%d %s", owner.lastError.getStatusCode(), owner.lastError.getMessage());
                        owner.notifyWriteProgress(0, "FAIL: API returned with error code.");
                        owner.fail("API returned with error code: " + owner.lastError.getStatusCode() + " " + owner.lastError.getMessage() + ".");
                        return;
                    }
                }
            } else if (characteristic.getUuid().compareTo(CONTROL_CHARACTERISTIC_UUID) == 0) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "data write on control.");
                dataWritten = true;
            }
            // Both responses of a round are required; with only one, nothing more happens until
            // the other arrives.
            if (dataWritten && indicatorReceived) {
                if (statusOk) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing firmwares.");
                    owner.notifyWriteProgress(70, "Firmware downloaded.");
                    owner.writeFirmware();
                } else if (owner.lastError.getStatusCode() == Integer.MAX_VALUE) {
                    byte[] cmd;
                    // Same opcode choice as in LoginCallback and ReadStatusCallback.
                    if(owner.beacon.supportsUnencryptedBLESettingsUpdate()) {
                        cmd = new byte[]{(byte) BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
                    } else {
                        cmd = new byte[]{(byte) BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
                    }
                    if (!owner.writeCharacteristic(cmd, CONTROL_CHARACTERISTIC_UUID)) {
                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "KAL write status op fail.");
                        owner.fail("Write status op fail.");
                    } else {
                        // Reset only after the write is accepted; a rejected write fails the
                        // command instead.
                        indicatorReceived = false;
                        dataWritten = false;
                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. %s", characteristic.getUuid());
                    }
                }
            }
        }
    }
}

/*
 * Waits for both answers to the status request written by LoginCallback: the control
 * characteristic's write response and the indicator carrying the status bytes. When both have
 * arrived, it stores the status as Base64, starts the firmware download and installs
 * keepAliveCallback. It then sends another status request so the beacon keeps responding while the
 * download runs.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Base64;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS;
import static com.valtenor.sdk.BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID;
import static com.valtenor.sdk.BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID;

class ReadStatusCallback implements CommandCallback {
    boolean indicatorSeen;
    boolean statusRead;
    final BeaconCommandBase owner;

    ReadStatusCallback(BeaconCommandBase instance) {
        indicatorSeen = false;
        statusRead = false;
        owner = instance;
    }

    @Override
    public void dispatchResponse(Object obj) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
        if (characteristic.getUuid().compareTo(CONTROL_CHARACTERISTIC_UUID) == 0) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
            // This flag marks the control-write response; the indicator marks statusRead.
            indicatorSeen = true;
        } else if (characteristic.getUuid().compareTo(INDICATOR_CHARACTERISTIC_UUID) == 0) {
            // KEEP_ALIVE is set here so KeepAliveCallback accepts the next responses and
            // isTimedOut applies the long timeout.
            owner.setState(BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
            // Stored as Base64 without line breaks; downloadSettings later sends this value to the
            // API.
            owner.statusData = Base64.encodeToString(characteristic.getValue().clone(), Base64.NO_WRAP);
            statusRead = true;
        }

        // The responses may come in either order; each one sets its own flag and this check runs
        // after both.
        if (indicatorSeen && statusRead) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "read status data.");
            owner.notifyWriteProgress(40, "Downloading firmware...");
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "callbackReadStatus - write status op to drive data out.");
            // The download result comes back through operationListener, not through this callback
            // chain, so the keep-alive callback can take over GATT responses meanwhile.
            owner.downloadFirmware();
            owner.setCurrentCallback(owner.keepAliveCallback);
            byte[] cmd;
            if(owner.beacon.supportsUnencryptedBLESettingsUpdate()) {
                cmd = new byte[]{(byte) BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
            } else {
                cmd = new byte[]{(byte) BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
            }
            // A rejected write fails the command; otherwise keepAliveCallback handles the replies.
            if (!owner.writeCharacteristic(cmd, CONTROL_CHARACTERISTIC_UUID)) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "keep alive write status op fail.");
                owner.fail("Write status OP failed.");
            }
        }
    }
}

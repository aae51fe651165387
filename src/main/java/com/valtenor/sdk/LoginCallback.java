/*
 * Handles the login response. If the subclass does not need the indicator, or the indicator is on,
 * it writes the status request opcode to the control characteristic and hands later responses to
 * ReadStatusCallback; otherwise the command fails.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS;
import static com.valtenor.sdk.BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID;

class LoginCallback implements CommandCallback {
    final BeaconCommandBase owner;

    LoginCallback(BeaconCommandBase instance) {
        owner = instance;
    }

    @Override
    public void dispatchResponse(Object obj) {
        if (!owner.needsIndicator() || owner.isIndicatorOn()) {
            byte[] cmd;
            // Beacons that support unencrypted settings updates get the unencrypted status opcode;
            // all others get the encrypted one.
            if(owner.beacon.supportsUnencryptedBLESettingsUpdate()) {
                cmd = new byte[]{(byte) BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
            } else {
                cmd = new byte[]{(byte) BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
            }
            if (owner.writeCharacteristic(cmd, CONTROL_CHARACTERISTIC_UUID)) {
                // The callback is swapped and progress reported only after the write is accepted.
                owner.setCurrentCallback(owner.readStatusCallback);
                owner.notifyWriteProgress(30, "Reading status...");
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start reading status");
            }  else {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write status op fail.");
                owner.fail("Write status OP failed.");
            }
        } else {
            owner.fail("Firmware update needs indicator characteristic.");
        }
    }
}

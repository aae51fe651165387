/*
 * Receives results of API operations started by the command: firmware download, future-settings
 * download and the firmware-confirm PUT. Failures copy the error into lastError, which
 * KeepAliveCallback inspects, and fail the command with a type-specific message. Successes store
 * downloaded firmware and call processFirmware, parse future settings into IV, bulk data and MAC,
 * or refresh the beacon after confirmation. That refresh's result ends the command in
 * BeaconCallback.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;

class OperationListener implements OperationCallback {
    final BeaconCommandBase owner;

    OperationListener(BeaconCommandBase instance) {
        owner = instance;
    }

    @Override
    public void onOperationProgress(BCOperation operation, Bundle bundle) {
        // no op
    }

    @Override
    public void onOperationFailed(BCOperation operation, BCError error) {
        // Copied before fail so the command's lastError holds the API code and message.
        owner.lastError.setStatusCode(error.getStatusCode());
        owner.lastError.setMessage(error.getMessage());
        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "firmware confirm api fails: %s %d", error.getMessage(), error.getStatusCode());
            owner.fail("Firmware confirm API failed: " + error.getMessage() + ".");
        } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE || operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "hex fw api error: %s %d", error.getMessage(), error.getStatusCode());
            owner.fail("Firmware download failed: " + error.getMessage() + ".");
        } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "get future settings error: %s %d", error.getMessage(), error.getStatusCode());
            owner.fail("Future settings download failed: " + error.getMessage() + ".");
        } else {
            owner.fail(error.getMessage() + ".");
        }
    }

    @Override
    public void onOperationSucceeded(BCOperation operation, Bundle bundle) {
        // Results that arrive after the command finished or failed are ignored, except a firmware
        // confirm, which is still processed so the refresh runs.
        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM || (owner.getState() != BC_BEACON_COMMAND_STATE_FINISHED && owner.getState() != BC_BEACON_COMMAND_STATE_FAILED)) {
            // The firmware download types take the else branch below; other types go through the
            // inner checks, and types other than confirm and future settings do nothing.
            if (operation.getType() != BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE && operation.getType() != BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE) {
                if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM) {
                    BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "firmware confirm: %s", bundle.get("ValteNorSDK_JSON_DATA"));
                    owner.beacon.refreshBeacon(owner.beaconCallback);
                } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS) {
                    // Unparsable JSON, a missing "settings" key (null from get) or a Base64
                    // decoding error inside parseFutureSettings all land in the catch.
                    try {
                        String jsonResponse = bundle.getString("ValteNorSDK_JSON_DATA");
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(jsonResponse).getAsJsonObject();
                        String futureSettingsBase64 = jsonObject.get("settings").getAsString();
                        owner.parseFutureSettings(futureSettingsBase64);
                    } catch (Exception e) {
                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "fail to get future settings. %s", e);
                        owner.settingsValid = false;
                        // Status 0 lets KeepAliveCallback go on to writeFirmware even though
                        // settingsValid is false.
                        owner.lastError.setStatusCode(0);
                    }
                }
            } else {
                // The header length and bytes come from the bundle filled by the firmware request
                // operation and are stored on the command for processFirmware.
                int headerLen = bundle.getInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN");
                byte[] hexBytes = bundle.getByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY");

                owner.headerLength = headerLen;
                owner.firmwareBytes = hexBytes;
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "%d bytes have been downloaded. header length %d", hexBytes.length, headerLen);
                owner.notifyWriteProgress(50, "Firmware downloading done.");
                owner.processFirmware();
            }
        } else {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "onDidGetFirmware called back when command has finished.");
            // Marks the late result with code -1, which is neither 0 nor Integer.MAX_VALUE, so
            // KeepAliveCallback would fail on it.
            owner.lastError.setStatusCode(-1);
            owner.lastError.setMessage("command has finished.");
        }
    }

}

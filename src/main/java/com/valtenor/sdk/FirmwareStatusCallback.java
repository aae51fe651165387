/*
 * Handles the server reply to the firmware status request made by
 * FirmwareUnencryptedUpdateCommand.downloadFirmware. On success it reads the JSON in the extras,
 * copies the version, file hash and feature value onto the owning command, and asks the command to
 * download the OTA image. A bad reply or a failed request only records the error in the command's
 * lastError. Both paths stop early once the command is finished or failed.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class FirmwareStatusCallback implements OperationCallback {
    private static final String TAG = "BCBeaconFirmwareUnencryptedUpdateCommand";

    final FirmwareUnencryptedUpdateCommand owner;

    FirmwareStatusCallback(final FirmwareUnencryptedUpdateCommand firmwareCommand) {
        owner = firmwareCommand;
    }

    @Override
    public void onOperationSucceeded(
            final BCOperation operation, final Bundle extras) {
        // A reply that arrives after the command has ended is only noted in lastError, so it
        // cannot restart the download.
        if(owner.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || owner.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
            owner.lastError.setStatusCode(-1);
            owner.lastError.setMessage("command has finished.");
            return;
        }

        try {
            final String json = extras.getString("ValteNorSDK_JSON_DATA");

            // Any other operation type, or a blank payload, is treated like a parse failure and is
            // handled by the catch below.
            if (operation.getType() != BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS || StringUtils.isBlank(json)) {
                throw new Exception("wrong operation type, update abort.");
            }

            // Expects a nested "firmware" object. A missing key yields null, so the next call
            // throws and the catch records the error.
            JsonObject jsonObject = new JsonParser().parse(json)
                    .getAsJsonObject()
                    .getAsJsonObject("firmware");

            owner.firmwareVersion = jsonObject.get("version").getAsString();
            owner.expectedFileHash = jsonObject.get("otaFileHash").getAsString();
            // disconnectPeripheral later tests this value against STATUS_SUPPORTED to choose
            // between status polling and the legacy confirm.
            owner.settingsLength = jsonObject.get("featureBitmask").getAsInt();
            
            owner.downloadOTAVersion();
        }
        catch (final Exception exception) {
            BCLog.Log.d(TAG, "fail to get firmware status. %s", exception.toString());
            owner.lastError.setStatusCode(-1);
            owner.lastError.setMessage("fail to get firmware status." + exception.toString());
        }
    }

    @Override
    public void onOperationFailed(
            final BCOperation operation,
            final BCError error) {
        if(owner.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || owner.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
            return;
        }

        BCLog.Log.e(TAG, "prepareForDownloadFirmware error %d, %s", error.getStatusCode(), error.getMessage());
        owner.lastError.setStatusCode(-1);
        owner.lastError.setMessage("Fail to download firmware status.");
    }

    @Override
    public void onOperationProgress(
            final BCOperation operation, final Bundle extras) {}
}

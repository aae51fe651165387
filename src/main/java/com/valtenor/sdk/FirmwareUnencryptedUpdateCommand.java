/*
 * Runs an unencrypted over-the-air firmware update over BLE as a chain of steps, each handing the
 * next reply to a callback. downloadFirmware asks the server for status, and
 * FirmwareStatusCallback fills in the version, hash and feature value before calling
 * downloadOTAVersion. processFirmware checks the image hash before fetching settings.
 * writeFirmware starts the beacon-side sequence through PrepareOtaCallback. finishSettingsWrite
 * streams the image, and after StreamDataCallback sees the final control write,
 * disconnectPeripheral either polls for status or confirms the legacy way.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class FirmwareUnencryptedUpdateCommand extends BeaconCommandBase {
    private static final String TAG = "BCBeaconFirmwareUnencryptedUpdateCommand";

    /**
     * This is set only from the server status reply. While it is null, processFirmware never
     * accepts an image.
     */
    protected String expectedFileHash = null;

    public FirmwareUnencryptedUpdateCommand(final BCBeaconInternal beaconInternal, final String firmwareVersion) {
        super(beaconInternal, firmwareVersion);
    }

    @Override
    public boolean needsIndicator() {
        return true;
    }

    @Override
    public void disconnectPeripheral() {
        super.disconnectPeripheral();

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        // Example: if the STATUS_SUPPORTED bit is set in the feature value, the command polls for
        // a status after disconnecting. If the bit is clear, confirmUpdateLegacy runs instead.
        if ((settingsLength & BCBeaconUpdates.BCFeatureFlags.STATUS_SUPPORTED.getValue()) != 0) {
            BCLog.Log.d(TAG, "waiting for status");
            notifyWriteProgress(95, "Waiting for status...");
            BCBeaconUpdates cachedBeacon = ServiceLocator.getInstance().getHandler().findCachedBeacon(beacon);
            // Without a cached beacon there is nothing to poll, so the command finishes at once.
            if (cachedBeacon == null) {
                finish();
                return;
            }
            cachedBeacon.remoteAdDataForAdDataTypeKey("BC_AD_DATA_ENCRYPTED_STATUS_KEY");
            startStatusPolling();
        } else {
            confirmUpdateLegacy();
        }
    }

    @Override
    public void downloadFirmware() {
        CacheRequestOperation operation = new CacheRequestOperation();
        // Example: beacon ID B1, version 2.0 and status data "a b" give
        // beacons/B1/firmware/2.0?status=a%20b.
        operation.setEndpoint(String.format(Locale.US, "beacons/%s/firmware/%s?status=%s", beacon.getBeaconID(), firmwareVersion, Uri.encode(this.statusData)));
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);
        operation.execute(new FirmwareStatusCallback(this));
    }

    public void downloadOTAVersion(){
        beacon.downloadOTAVersion(firmwareVersion, this.statusData, operationListener);
    }
    
    @Override
    public void processFirmware() {
        // The image's Base64 SHA-1 must match the server hash, ignoring case, before settings are
        // downloaded.
        if (expectedFileHash == null || !expectedFileHash.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareBytes))) {
            lastError.setStatusCode(-1);
        } else {
            downloadSettings();
        }
    }

    @Override
    public void writeFirmware() {
        if (settingsValid) {
            // When settings are valid, the MAC, bulk data and IV must also be present, because
            // PrepareOtaCallback goes on to write future settings.
            if (firmwareBytes == null || mac == null || bulkData == null || iv == null) {
                fail("OTA requires future settings and OTA data.");
                return;
            }
        } else {
            if (firmwareBytes == null) {
                fail("OTA requires OTA data.");
                return;
            }
        }

        final byte[] opcode = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA.getValue()};
        writeCharacteristic(opcode, CONTROL_CHARACTERISTIC_UUID);
        BCLog.Log.d(TAG, "write prepare OTA");

        setCurrentCallback(new PrepareOtaCallback(this));
    }

    @Override
    public void finishSettingsWrite() {
        BCLog.Log.d(TAG, "start to writeFirmwareStreamData");
        notifyWriteProgress(70, "Writing firmware...");
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE);
        prepareStreamWrite(firmwareBytes, 16);
        writeNextStreamChunk();

       setCurrentCallback(new StreamDataCallback(this));
    }
}

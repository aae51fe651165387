/*
 * Shared base for commands that update a beacon over Bluetooth LE: connect, log in, read the
 * beacon's status, download firmware and settings from the API, write them to the beacon, then
 * confirm the update with the API. Control moves through a chain of CommandCallback objects, each
 * installed with setCurrentCallback to handle the next GATT response. API results come back
 * through operationListener and beaconCallback. All of these read and write this object's
 * protected fields, while subclasses supply the download, processing, firmware-writing and
 * settings-finish steps. fail() cancels pending requests and status polling before the base
 * failure handling runs.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA;

@TargetApi(18)
abstract class BeaconCommandBase extends BCBeaconCommand {
    /**
     * Both timeouts are in milliseconds and are compared against the current state's timestamp in
     * isTimedOut: 10 s for connecting or disconnecting, 450 s (7.5 min) once connected.
     */
    protected static final long TIMEOUT_CONNECTING = 10000;
    protected static final long TIMEOUT_WRITING_FIRMWARE = 450000;

    public abstract void downloadFirmware();

    public abstract void processFirmware();

    public abstract boolean needsIndicator();

    public abstract void writeFirmware();

    public abstract void finishSettingsWrite();

    protected BCGetHexFirmwareRequestOperation hexFirmwareRequest = new BCGetHexFirmwareRequestOperation();
    protected CacheRequestOperation cacheRequest = new CacheRequestOperation();
    protected int headerLength;
    protected byte[] firmwareBytes;
    protected String statusData;
    /**
     * Status code Integer.MAX_VALUE marks that no API result has arrived yet; KeepAliveCallback
     * keeps waiting while it is unchanged, proceeds on 0 and fails on any other code.
     */
    protected BCError lastError = new BCError(Integer.MAX_VALUE, "init");
    protected byte[] iv;
    protected byte[] bulkData;
    protected byte[] mac;
    protected int settingsLength;
    /**
     * Cleared when the future settings are missing, too short or unparsable; set again by a
     * successful parse.
     */
    protected boolean settingsValid = true;

    protected Timer pollTimer;
    protected int pollCount;

    /**
     * Upper bound on pollCount: polling fails once more than 90 polls have run without a status,
     * about a minute and a half at one poll per second.
     */
    protected static final int TRANSITION_PERIOD = 90;

    /**
     * Default "latest" is sent both in the settings download and in the confirm endpoint path
     * unless setFirmwareVersion replaces it.
     */
    protected String firmwareVersion = "latest";

    public BeaconCommandBase(BCBeaconInternal beacon, String peripheralIdentifier) {
        super(beacon, peripheralIdentifier);
        commandFlags = 0;
    }

    // each 18-byte block: opcode, block index, then up to 16 bytes of settings data
    private void buildBulkData(byte[] settings, int offset, int length) {

        // Ceiling division: for length 40, blocks is 2, then 3 because 8 bytes remain, so bulkData
        // becomes 54 bytes.
        int blocks = length / 16;
        if (length % 16 != 0) {
            blocks += 1;
        }
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "getBulkData blocks:%d", blocks);
        bulkData = new byte[blocks * 18];
        for (int i = 0; i < blocks; ++i) {
            int dataLength = 16;
            // The last block copies only what is left: for length 40, block 2 gets 40 - 32 = 8
            // bytes and its other 8 data bytes stay zero from the array allocation.
            if (i * 16 + 16 > length) {
                dataLength = length - i * 16;
            }
            bulkData[i * 18] = (byte) BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            // The index is truncated to one byte, so block 256 is numbered 0 again.
            bulkData[i * 18 + 1] = (byte) i;
            // Reads from offset + i * 16, so callers pass the start of the settings region inside
            // a larger buffer, as parseFutureSettings does with offset 16.
            System.arraycopy(settings, offset + i * 16, bulkData, i * 18 + 2, dataLength);
        }
    }

    public void downloadSettings() {
        // The result arrives in OperationListener as a future-settings operation, which hands it
        // to parseFutureSettings.
        notifyWriteProgress(55, "Downloading settings...");
        beacon.downloadFutureSettings(firmwareVersion, statusData, operationListener);
    }

    protected void confirmUpdateLegacy() {
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "Confirm firmware update legacy.");
        notifyWriteProgress(98, "Confirming...");
        // The latest beacon arrives in BeaconCallback.onDidGetLatestBeacon, which sends the
        // confirm PUT.
        beacon.getLatestBeacon(beaconCallback);
    }

    protected void startStatusPolling() {
        // java.util.Timer runs StatusPollTask on its own background thread, first after 1 s and
        // then every 1 s; pollCount restarts at 0 for each polling session.
        pollTimer = new Timer("repeatCheckingStatus");
        pollCount = 0;
        pollTimer.scheduleAtFixedRate(new StatusPollTask(this), 1000, 1000);
    }

    protected void pollStatus() {
        List<String> adTypeKeys = new ArrayList<>();
        adTypeKeys.add("BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");

        // The status is read from the cached beacon's latest advertisement data; a missing cache
        // entry ends polling and fails the command.
        BCBeaconUpdates currentBeacon = ServiceLocator.getInstance().getHandler().findCachedBeacon(beacon);
        if (currentBeacon == null) {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
                fail("Cached beacon is null.");
            }
        } else if (pollCount > TRANSITION_PERIOD) {
            // fail() also cancels pollTimer.
            fail("Timed out waiting for status.");
        } else {
            pollCount++;

            // A null result means no status has been advertised yet, and the next tick tries
            // again.
            String statusString = currentBeacon.getStringFromLatestAdDataForKey(
                    "BC_AD_DATA_ENCRYPTED_STATUS_KEY", adTypeKeys);
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "check status: %s", statusString);
            if (statusString != null) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "check status: %s %s", statusString, Base64.encodeToString(HexUtils.hexToBytes(statusString), Base64.NO_WRAP));
                // Cancelled before confirming so no later tick sends a second confirmation.
                pollTimer.cancel();
                handleMilkWithoutWait(this.uuidToBytes(statusString));
            }
        }
    }

    protected void startSettingsWrite() {
        enableIndicator(true);
        // IvWriteCallback writes the IV, BulkDataCallback starts the bulk data,
        // BulkDataNotifyCallback streams the chunks and then the MAC, and MacWriteCallback calls
        // finishSettingsWrite.
        setCurrentCallback(new IvWriteCallback(this));
    }

    public void setFirmwareVersion(String version) {
        this.firmwareVersion = version;
    }

    // layout: 16-byte IV, settings data, 16-byte MAC
    protected void parseFutureSettings(String futureSettingsBase64) {
        // On null or empty input, iv, bulkData and mac from any earlier parse stay in place; only
        // settingsValid and lastError change.
        if (futureSettingsBase64 == null || futureSettingsBase64.isEmpty()) {
            settingsValid = false;
            lastError.setStatusCode(-1);
            lastError.setMessage("futue settings is null.");
        } else {
            byte[] data = Base64.decode(futureSettingsBase64, Base64.NO_WRAP);
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "parseFutureSettings, len: %d", data.length);
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "parseFutureSettings, base64: %s", futureSettingsBase64);
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "parseFutureSettings, data: %s", HexUtils.toHexString(data));

            // Needs more than the 32 bytes of IV and MAC so at least one settings byte remains.
            // Example: 64 decoded bytes give iv = bytes 0 to 15, 32 settings bytes built into two
            // 18-byte blocks, and mac = bytes 48 to 63.
            if (data.length > 32) {
                iv = new byte[16];
                System.arraycopy(data, 0, iv, 0, 16);

                buildBulkData(data, 16, data.length - 32);

                mac = new byte[16];
                System.arraycopy(data, data.length - 16, mac, 0, 16);

                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "iv: %s", HexUtils.toHexString(iv));
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "bulkData: %s", HexUtils.toHexString(bulkData));
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "mac: %s", HexUtils.toHexString(mac));

                // Status 0 is what KeepAliveCallback treats as the API having succeeded, so the
                // firmware write can begin.
                lastError.setStatusCode(0);
                settingsValid = true;
            } else {
                lastError.setStatusCode(-1);
                lastError.setMessage("Settings Data is wrong length " + data.length);
                settingsValid = false;
            }
        }
    }

    @Override
    public void markPreparingForConnection() {
        setState(BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        notifyWriteProgress(1, "Connecting...");
        // connectCallback is installed right after the connection is requested; its response moves
        // the command to CONNECTED and starts login.
        connectPeripheral();
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start connecting");
        setCurrentCallback(connectCallback);
    }

    @Override
    public void fail(String text) {
        // Cleanup runs before the base failure handling so pending downloads and the poll timer
        // stop.
        hexFirmwareRequest.cancel();
        cacheRequest.cancel();
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        super.fail(text);
    }

    protected void handleMilkWithoutWait(byte[] milkData) {
        notifyWriteProgress(98, "Confirming...");
        // The status bytes come from the advertised status string, converted with uuidToBytes in
        // pollStatus.
        beacon.confirmBeaconUpdateWithStatusData(milkData, beaconCallback);
    }


    /**
     * One instance of each callback lives for the whole command, so the flag fields inside
     * ReadStatusCallback and KeepAliveCallback carry over between responses.
     */
    CommandCallback keepAliveCallback = new KeepAliveCallback(this);
    CommandCallback readStatusCallback = new ReadStatusCallback(this);
    CommandCallback loginCallback = new LoginCallback(this);
    CommandCallback connectCallback = new ConnectCallback(this);
    protected OperationCallback operationListener = new OperationListener(this);
    protected BCBeaconCallback beaconCallback = new BeaconCallback(this);

    @Override
    public boolean isTimedOut() {
        if (getState() == BC_BEACON_COMMAND_STATE_CONNECTED || getState() == BC_BEACON_COMMAND_STATE_KEEP_ALIVE || getState() == BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE) {
            // Measures time since the last state change, not since the command started.
            return (System.currentTimeMillis() - getStateTimestamp().getTime()) > TIMEOUT_WRITING_FIRMWARE;
        } else if (getState() == BC_BEACON_COMMAND_STATE_CONNECTING || getState() == BC_BEACON_COMMAND_STATE_DISCONNECTING) {
            return (System.currentTimeMillis() - getStateTimestamp().getTime()) > TIMEOUT_CONNECTING;
        } else {
            return super.isTimedOut();
        }
    }
}

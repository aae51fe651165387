/*
 * Runs a settings update on a beacon over Bluetooth as a chain of response handlers, each of which
 * issues the next write and installs the handler for its reply. markPreparingForConnection fetches
 * the latest beacon version, and its callback stores it in pendingVersion and connects. Login,
 * advertising settings, proximity UUID and version byte then follow in turn, each stage moving the
 * command state and reporting progress from 10 to 90. After the last write the peripheral is
 * disconnected, the beacon confirms the version and is refreshed, and only then is finish called.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class LegacyBeaconSettingsUpdateCommand extends BCBeaconCommand {

    public LegacyBeaconSettingsUpdateCommand(
            BCBeaconInternal beacon, String peripheralIdentifier) {
        super(beacon, peripheralIdentifier);
        commandFlags = 5;

    }

    /**
     * Latest version fetched from the beacon; every write stage reads its values from it, and when
     * it is null the write handlers send nothing and install no next handler, so the chain stops
     * there.
     */
    BCBeaconVersion pendingVersion;

    /**
     * Only starts the version fetch; the connection is opened later, from
     * onDidGetLatestBeaconVersion, once the version is known.
     */
    @Override
    public void markPreparingForConnection() {
        requestLatestVersion();
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    /**
     * Last write stage: once the control characteristic reports the version write, it marks the
     * command finished, disconnects and asks the beacon to confirm the new version; a reply from
     * another characteristic is only logged and leaves this handler in place.
     */
    BCBeaconResponseHandler writeVersionCallback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object param) {
            // confirm write went through
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)param;
            if (ch != null && ch.getUuid().compareTo(CONTROL_CHARACTERISTIC_UUID) == 0) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
                notifyWriteProgress(90, "Comfirming...");
                disconnectPeripheral();
                confirmNewVersion();
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "finish successful");
            } else  {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine3 is with wrong char");
            }

        }
    };
    /**
     * Third write stage: after the UUID write reaches the control characteristic it sends the
     * version as one opcode byte.
     */
    BCBeaconResponseHandler writeUuidCallback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object param) {
            // confirm write went through
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)param;
            if (ch != null && ch.getUuid().compareTo(CONTROL_CHARACTERISTIC_UUID) == 0) {

                if (pendingVersion != null) {
                    notifyWriteProgress(80, "Writing 3...");
                    // Only the low 8 bits of the version survive the byte conversion, e.g. version
                    // 300 (0x12C) is sent as 0x2C, which is 44.
                    writeOpcodeByte(Integer.valueOf(pendingVersion.getVersion()).byteValue());
                    // track state write version
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);
                    setCurrentCallback(writeVersionCallback);
                    BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line3 version");
                }
            } else  {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine2 is with wrong char");
            }

        }
    };
    /**
     * Second write stage, run after the advertising settings reach the control characteristic.
     */
    BCBeaconResponseHandler writeControlDataCallback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object param) {
            // confirm write went through
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)param;
            if (ch != null && ch.getUuid().compareTo(CONTROL_CHARACTERISTIC_UUID) == 0) {

                if (pendingVersion != null) {
                    notifyWriteProgress(70, "Writing 2...");
                    // The fixed string here is sent only when the version's proximity UUID is
                    // blank.
                    String uuid = "00000000-0000-0000-0000-000000000000";
                    if (!StringUtils.isBlank(pendingVersion.getProximityUUID()))
                        uuid = pendingVersion.getProximityUUID();
                    writeUuidOpcode(uuid);
                    // track state write uuid
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);
                    setCurrentCallback(writeUuidCallback);
                    BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line2 uuid");


                }
            } else  {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine1 is with wrong char");
            }

        }
    };
    /**
     * First write stage, run after the indicator login; it turns pendingVersion into advertising
     * settings, filling missing values with defaults.
     */
    BCBeaconResponseHandler loginSuccessCallback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object param) {
            // confirm write went through
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)param;
            // A reply from a characteristic other than the passcode one is logged and ignored,
            // leaving this handler installed.
            if (ch != null && ch.getUuid().compareTo(PASSCODE_CHARACTERISTIC_UUID) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackLoginSuccess is with wrong char");
                return;
            }


            if (pendingVersion != null) {
                notifyWriteProgress(60, "Writing 1...");

                // Missing major and minor IDs are sent as 0.
                int minorID = 0;
                if (pendingVersion.getMinor() != null)
                    minorID = pendingVersion.getMinor();

                int majorID = 0;
                if (pendingVersion.getMajor() != null)
                    majorID = pendingVersion.getMajor();

                Integer measuredPower;
                // Measured power prefers the version's own value, then the loudness's value, then
                // -80; e.g. with neither set, the byte written is -80.
                if ((measuredPower = pendingVersion.getMeasuredPowerAt1Meter()) == null) {
                    if (pendingVersion.getBeaconLoudness() != null) {
                        measuredPower = pendingVersion.getBeaconLoudness().getMeasuredPowerAt1Meter();
                    }
                    else {
                        measuredPower = -80;
                    }
                }

                Integer privacyDuration;
                if ((privacyDuration = pendingVersion.getPrivacyDuration()) == null) {
                    // Privacy duration defaults to 1440 when the version gives none.
                    privacyDuration = 1440;
                }

                // The level has no fallback, so a version without a loudness ends the command.
                if (pendingVersion.getBeaconLoudness() == null) {
                    fail("Latest version has no beacon loudness.");
                    return;
                }
                // Level and measured power are narrowed to bytes, keeping only their low 8 bits,
                // while major, minor and privacy duration are passed as ints.
                writeAdvertisingSettings(
                        (byte) pendingVersion.getBeaconLoudness().getLevel(),
                        pendingVersion.getTargetSpeed().getMilliseconds(),
                        measuredPower.byteValue(),
                        (byte)pendingVersion.getBeaconMode().getBeaconModeID(),
                        majorID,
                        minorID,
                        privacyDuration);
                //track writing of control data
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);
                setCurrentCallback(writeControlDataCallback);
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line1 control data");
            }


        }
    };
    /**
     * The reply arrives through beaconCallback, either onDidGetLatestBeaconVersion or
     * onDidFailWithError.
     */
    public void requestLatestVersion() {
        beacon.getLatestBeaconVersion(beaconCallback);
    }

    /**
     * Handles the first response after connectPeripheral and starts the login, whose reply goes to
     * loginSuccessCallback.
     */
    BCBeaconResponseHandler writeLine0Callback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object param) {
            // connected, start the login sequence

            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);

            notifyWriteProgress(20, "Writing 0...");
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "start to login...");

            beginIndicatorLogin(loginSuccessCallback);


        }
    };

    /**
     * Receives replies to this command's beacon requests; only the latest-version, confirm,
     * refresh and error callbacks act, and the rest are empty.
     */
    protected BCBeaconCallback beaconCallback = new BCBeaconCallback() {
        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] regions) {

        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion version) {
            pendingVersion = version;
            notifyWriteProgress(10, "Retrieved.");
            // The connection is opened only here, so pendingVersion is already set before any
            // write handler runs.
            connectPeripheral();

            // after connected, issue write command
            setCurrentCallback(writeLine0Callback);


        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] modes) {

        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] speeds) {

        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses) {

        }

        @Override
        public void onDidRefreshBeacon() {
            // Refresh is the step after confirmation, so the command ends here.
            finish();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "refresh beacon done");

        }

        @Override
        public void onDidUpdateBeacon() {

        }

        @Override
        public void onDidUpdateMeasurementData(BCBeacon beacon) {

        }



        @Override
        public void onDidConfirmBeaconVersion() {
            // for legacy just refresh, next time will be new version
            beacon.refreshBeacon(beaconCallback);
            // Refreshes the beacon and resets the region manager; the refresh reply reaches
            // onDidRefreshBeacon, which finishes the command.
            ServiceLocator.getInstance().getBeaconRegionManager().resetAndRefresh();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "update comfirmed");

        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights insights) {

        }

        @Override
        public void onDidFailWithError(BCError error) {
            // A failed fetch, confirm or refresh request fails the whole command.
            failWithError(error);
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {

        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {

        }


    };
    /**
     * Does nothing when beacon or pendingVersion is null, so the confirm, refresh and finish
     * sequence does not start.
     */
    public void confirmNewVersion() {
        if (beacon != null && pendingVersion != null) {
            beacon.confirmBeaconVersion(pendingVersion.getVersion(), beaconCallback);
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand",
                    "send confirmation beaconid %s new beaconid %s"
                            + ",new version %d", beacon.id, pendingVersion.getBeaconID(), pendingVersion.getVersion());

        }
    }

}

/*
 * Handles the beacon's reply to the prepare-OTA opcode. Without valid settings it moves straight
 * to streaming the firmware. Otherwise it sends the prepare-future-settings opcode and hands the
 * next reply to SettingsPrepareCallback.
 */
package com.valtenor.sdk;

class PrepareOtaCallback implements BCBeaconCommand.BCBeaconResponseHandler {
    private static final String TAG = "BCBeaconFirmwareUnencryptedUpdateCommand";

    final FirmwareUnencryptedUpdateCommand owner;

    PrepareOtaCallback(final FirmwareUnencryptedUpdateCommand firmwareCommand) {
        owner = firmwareCommand;
    }

    @Override
    public void dispatchResponse(final Object object) {
        if (!owner.settingsValid) {
            owner.finishSettingsWrite();
            return;
        }

        owner.notifyWriteProgress(55, "Preparing future settings...");
        BCLog.Log.d(TAG, "Prepare Future settings");

        // The opcode is followed by a single zero byte in the same write.
        final byte[] bytes = {
                (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue(),
                0x00
        };

        owner.writeCharacteristic(bytes, BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID);

        owner.setCurrentCallback(new SettingsPrepareCallback(this));
    }
}

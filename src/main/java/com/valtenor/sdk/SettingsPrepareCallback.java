/*
 * Handles the reply to the prepare-future-settings write by reporting 57 percent progress. It then
 * starts the settings write on the command, reached through its PrepareOtaCallback owner.
 */
package com.valtenor.sdk;

class SettingsPrepareCallback implements BCBeaconCommand.BCBeaconResponseHandler {
    private static final String TAG = "BCBeaconFirmwareUnencryptedUpdateCommand";

    final PrepareOtaCallback owner;

    SettingsPrepareCallback(final PrepareOtaCallback prepareCallback) {
        owner = prepareCallback;
    }

    @Override
    public void dispatchResponse(final Object object) {
        owner.owner.notifyWriteProgress(57, "Writing settings...");
        BCLog.Log.d(TAG, "write settings sequences");
        owner.owner.startSettingsWrite();
    }
}

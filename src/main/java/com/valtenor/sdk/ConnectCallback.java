/*
 * Runs when the connection response arrives: marks the command CONNECTED, reports 5% progress and
 * starts the indicator login, whose response LoginCallback handles.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED;

class ConnectCallback implements CommandCallback {
    final BeaconCommandBase owner;

    ConnectCallback(BeaconCommandBase instance) {
        owner = instance;
    }

    @Override
    public void dispatchResponse(Object obj) {
        owner.setState(BC_BEACON_COMMAND_STATE_CONNECTED);
        owner.notifyWriteProgress(5, "Logging in...");
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "start logging in");
        owner.beginIndicatorLogin(owner.loginCallback);
    }
}

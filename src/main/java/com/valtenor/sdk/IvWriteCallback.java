/*
 * On the next response after startSettingsWrite, writes the IV from parseFutureSettings and passes
 * control to BulkDataCallback.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.BCBeaconCommand.CommandCallback;

class IvWriteCallback implements CommandCallback {
    final BeaconCommandBase owner;

    IvWriteCallback(BeaconCommandBase instance) {
        owner = instance;
    }

    @Override
    public void dispatchResponse(Object obj) {
        owner.writeInitializationVector(owner.iv);
        owner.setCurrentCallback(new BulkDataCallback(this));
    }
}

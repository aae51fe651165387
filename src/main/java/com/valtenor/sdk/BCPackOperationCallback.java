/*
 * Receives the outcome of the request that BCPack.getBeacons starts. On success, each fetched
 * beacon is synced and the list goes to the beacon manager as an update. The list then becomes the
 * pack's cached beacons, stamped with the current time, and the pack's callback gets it. On
 * failure, the error goes to that callback.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class BCPackOperationCallback implements OperationCallback {

    final BCPack pack;

    BCPackOperationCallback(final BCPack pack) {
        this.pack = pack;
    }

    @Override
    public void onOperationSucceeded(BCOperation operation, Bundle result) {
        // If the result holds no pack, nothing happens, so the pack's callback receives neither
        // beacons nor an error.
        BCPack fetchedPack = result.getParcelable("ValteNorSDK_PACK");
        if (fetchedPack != null) {
            BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler();
            BeaconUpdateRecord update = new BeaconUpdateRecord();
            update.setVersion(200);

            List<BCBeaconApi> beacons = new ArrayList<BCBeaconApi>();
            for (BCBeacon beacon : (List<BCBeacon>) fetchedPack.getBeacons()) {
                BCBeaconInternal internalBeacon = (BCBeaconInternal)beacon;
                internalBeacon.syncBeaconFromApi();
                beacons.add(internalBeacon);
            }
            update.setItems(beacons);

            beaconManager.onBeaconUpdates(update);
            this.pack.setBeacons(beacons);
            this.pack.setCachedBeaconsAt(new Date());

            // The callback is read from the pack at completion time, so a later getBeacons call
            // changes who receives this result.
            if (this.pack.mPackCallback != null) {
                this.pack.mPackCallback.onDidGetCachedBeacons(beacons);
            }
        }
    }

    @Override
    public void onOperationProgress(BCOperation operation, Bundle progress) {
    }

    @Override
    public void onOperationFailed(BCOperation operation, BCError error) {
        if (this.pack.mPackCallback != null) {
            this.pack.mPackCallback.onDidFailWithError(error);
        }
    }
}

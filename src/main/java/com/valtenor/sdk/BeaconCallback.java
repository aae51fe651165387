/*
 * Routes beacon API results for a firmware or settings update back into the owning
 * BeaconCommandBase; only a few of the callbacks act and the rest are empty. Getting the latest
 * beacon sends a PUT to the confirm endpoint through the command's operation listener, and that
 * listener's success handler asks for a refresh. A finished refresh ends the command, and any
 * beacon API error fails it.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

class BeaconCallback implements BCBeaconCallback {
    final BeaconCommandBase owner;
    BeaconCallback(BeaconCommandBase instance) {
        owner = instance;
    }

    @Override
    public void onDidConfirmBeaconVersion() {
        // Refreshes through the same callback object, so completion arrives at onDidRefreshBeacon
        // below and finishes the command.
        owner.beacon.refreshBeacon(owner.beaconCallback);
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "update comfirmed");
    }

    @Override
    public void onDidGetLatestBeacon(BCBeacon beacon) {
        // Example: beacon ID "b1" with the default version "latest" gives
        // "beacons/b1/firmware/latest/confirm".
        String endPoint = "beacons/" + beacon.getBeaconID() + "/firmware/" + owner.firmwareVersion + "/confirm";
        PutObjectsRequestOperation putObjectsRequestOperation = new PutObjectsRequestOperation();
        putObjectsRequestOperation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM);
        putObjectsRequestOperation.setEndpoint(endPoint);
        putObjectsRequestOperation.setRequestBody(new JSONObject());
        // Success or failure of this PUT lands in OperationListener, which for the
        // firmware-confirm type refreshes the beacon or fails the command.
        putObjectsRequestOperation.execute(owner.operationListener);
    }

    @Override
    public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {
    }

    @Override
    public void onDidFailWithError(BCError error) {
        owner.fail("BeaconAPI callback failed: " + error.getMessage() + ".");
    }

    @Override
    public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses) {

    }

    @Override
    public void onDidGetBeaconModes(BCBeaconMode[] modes) {

    }

    @Override
    public void onDidRefreshBeacon() {
        // Reached once a refresh requested by onDidConfirmBeaconVersion or by the confirm
        // operation's success completes.
        owner.finish();
        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "refresh beacon done");
    }

    @Override
    public void onDidGetBeaconRegions(BCBeaconRegion[] regions) {

    }

    @Override
    public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {

    }

    @Override
    public void onDidGetLatestBeaconVersion(BCBeaconVersion version) {

    }

    @Override
    public void onDidUpdateMeasurementData(BCBeacon beacon) {

    }

    @Override
    public void onDidUpdateBeacon() {

    }

    @Override
    public void onDidGetTargetSpeeds(BCTargetSpeed[] speeds) {

    }
}

/*
 * Every cloud request on BCBeacon takes one of these as its callback, so a single implementation
 * can receive results for several requests as well as onDidFailWithError.
 */
package com.valtenor.sdk;

/**
 * Receives the results of a beacon's cloud requests. BCBeaconCallbackAdapter implements every
 * method as a no-op.
 */
public interface BCBeaconCallback {
    /**
     * Pairs with BCBeacon.confirmBeaconVersion, which takes a version number; this method carries
     * no data back.
     */
    void onDidConfirmBeaconVersion();

    void onDidFailWithError(BCError error);

    void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses);

    void onDidGetBeaconModes(BCBeaconMode[] beaconModes);

    void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions);

    void onDidGetBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidGetLatestBeacon(BCBeacon latestBeacon);

    void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds);

    void onDidLoadBeaconInsights(BCBeaconInsights insights);

    void onDidRefreshBeacon();

    void onDidUpdateBeacon();

    void onDidUpdateMeasurementData(BCBeacon beacon);
}

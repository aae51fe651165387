package com.valtenor.sdk;

/**
 * Registered with ValteNorSDKService under a key. The service calls onDidStartService once it runs
 * and onDidStopService when it is destroyed.
 */
interface IValteNorSDKServiceCallback {

    void onDidStartService();

    void onDidStopService();

    void onDidFailWithError(BCError error);

    void onScanStart(String scanId, long timestamp);

    void onScanStop(String scanId, long timestamp);

    void onScanResult(String result);
}

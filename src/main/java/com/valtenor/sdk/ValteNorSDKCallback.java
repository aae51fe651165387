package com.valtenor.sdk;

/**
 * Told that the SDK is ready, or that getting it ready failed.
 */
interface ValteNorSDKCallback {

    public void onReady();

    public void onFailure();
}

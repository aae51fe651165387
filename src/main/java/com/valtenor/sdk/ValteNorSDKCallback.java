package com.valtenor.sdk;

/**
 * Told when the app enters the background or the foreground.
 */
interface ValteNorSDKCallback {

    public void onDidEnterBackground();

    public void onDidEnterForeground();
}

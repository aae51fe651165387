/*
 * Flushes the event manager's queue by calling postAllEvents when the app returns to the
 * foreground. Going to the background only logs and sends nothing.
 */
package com.valtenor.sdk;

/* package */ class ForegroundEventFlushCallback implements ValteNorSDKCallback {

    final BCEventManager eventManager;

    @Override
    public void onDidEnterBackground() {
        BCLog.Log.d("BCEventManager", "onDidEnterBackground");
    }

    @Override
    public void onDidEnterForeground() {
        BCLog.Log.d("BCEventManager", "onDidEnterForeground");
        //post the queued events
        eventManager.postAllEvents();
    }

     ForegroundEventFlushCallback(BCEventManager eventmanager) {
        super();
        eventManager = eventmanager;
    }
}

/*
 * Re-registers location updates on the listener's manager only while isUpdating holds, so updates
 * stopped before the task runs stay stopped.
 */
package com.valtenor.sdk;

class LocationUpdatesResumeTask implements Runnable {
    final ThrottledLocationListener listener;

    LocationUpdatesResumeTask(ThrottledLocationListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        if(this.listener.manager.isUpdating()) {
            this.listener.manager.registerLocationUpdates();
        }
    }
}

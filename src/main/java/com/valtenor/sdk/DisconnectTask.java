/*
 * First step of teardown, posted by finishCommand. It disconnects the shared gatt, ignoring any
 * exception, and schedules CloseGattTask to close it 60 ms later.
 */
package com.valtenor.sdk;

class DisconnectTask implements Runnable {
    final BeaconCommandManager owner;

    DisconnectTask(BeaconCommandManager manager) {
        this.owner = manager;
    }

    @Override
    public void run() {

        try {
            if (this.owner.gatt != null) {
                this.owner.gatt.disconnect();
            }
        } catch (Exception ignored) { }
        this.owner.handler.postDelayed(new CloseGattTask(this), 60);

    }
}

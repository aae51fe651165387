/*
 * Last step of teardown: it runs 60 ms after DisconnectTask, closes the shared gatt, and clears
 * the field even if close throws an exception.
 */
package com.valtenor.sdk;

class CloseGattTask implements Runnable {
    final DisconnectTask owner;

    CloseGattTask(DisconnectTask task) {
        this.owner = task;
    }

    @Override
    public void run() {

        try {
            if (this.owner.owner.gatt != null) {
                this.owner.owner.gatt.close();
            }
        } catch (Exception ignored) { }
        this.owner.owner.gatt = null;
    }
}

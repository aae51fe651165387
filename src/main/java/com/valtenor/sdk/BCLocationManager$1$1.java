package com.valtenor.sdk;

/**
 * Runs ten minutes after a forwarded fix; re-registers only if updating was not stopped meanwhile.
 */
class BCLocationManager$1$1 implements Runnable {
    final BCLocationManager$1 listener;

    BCLocationManager$1$1(BCLocationManager$1 arg1) {
        super();
        this.listener = arg1;
    }

    @Override
    public void run() {
        if(this.listener.manager.isUpdating()) {
            this.listener.manager.registerLocationUpdates();
        }
    }
}

/*
 * Timer task that calls the command's pollStatus on each tick of the polling timer.
 */
package com.valtenor.sdk;

import java.util.TimerTask;

class StatusPollTask extends TimerTask {
    final BeaconCommandBase owner;
    StatusPollTask(BeaconCommandBase instance) {
        owner = instance;
    }

    @Override
    public void run() {
        owner.pollStatus();
    }
}

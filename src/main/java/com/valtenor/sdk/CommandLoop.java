/*
 * Body of the background command thread. Every 200 ms it decides whether to call processQueue,
 * then clears the cancel flag and sleeps, until the manager stops running or the thread is
 * interrupted. processQueue runs after enough passes have built up the counter, and sooner when
 * the manager is idle and the head command reports itself active, or when a cancel is pending with
 * a command running.
 */
package com.valtenor.sdk;

class CommandLoop implements Runnable {
    final BeaconCommandManager owner;

    CommandLoop(BeaconCommandManager manager) {
        this.owner = manager;
    }

    @Override
    public void run() {
        int count = 0;
        BCLog.Log.d(BeaconCommandManager.TAG, "started mBeaconCommandThread");

        while (this.owner.isRunning() && !Thread.currentThread().isInterrupted()) {
            // 3 / 0.2 is 15.0, so a call happens once count reaches 16, which is roughly every 3.2
            // seconds at 200 ms per pass unless the idle branch resets the counter first.
            if (++count > 3 / 0.2) {
                this.owner.processQueue();
                count = 0;
            } else if (!this.owner.hasCurrentCommand()){
                synchronized (this.owner.commandQueue) {
                    BCBeaconCommand bcBeaconCommandPrepareToRun = (BCBeaconCommand) this.owner.commandQueue.peek();
                    // process queue whenever there is a command active
                    if (bcBeaconCommandPrepareToRun != null && bcBeaconCommandPrepareToRun.isActive()) {
                        this.owner.processQueue();
                        count = 0;
                    }
                }

            }
            // check for canceled commands
            else if (this.owner.isCancelled()){
                this.owner.processQueue();

            }
            this.owner.clearCancel();

            try {
                Thread.sleep(200);

            } catch (InterruptedException e) {
                BCLog.Log.d(BeaconCommandManager.TAG, "mBeaconCommandThread interrupted");
                // Restores the interrupt status before returning.
                Thread.currentThread().interrupt();
                return;
            }
        }
        BCLog.Log.d(BeaconCommandManager.TAG, "stopped mBeaconCommandThread");
    }
}

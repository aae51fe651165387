/*
 * Polls every 100 ms while the scanner's restart-thread flag is set. When queueRunning is true, it
 * replaces the scan schedule thread and then clears the flag.
 */
package com.valtenor.sdk;

class ScanRestartRunnable implements Runnable {

    private static final String TAG = "ValteNorBLEScheduledScanner";
    final ScheduledBleScanner scanner;

    ScanRestartRunnable(ScheduledBleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        while (scanner.isRestartThreadRunning()) {
            if (scanner.isQueueRunning()) {
                // Clearing restartRequested first makes the current schedule loop end.
                // restartScheduleThread sets the flag again before it starts the new thread.
                scanner.setRestartRequested(false);
                scanner.restartScheduleThread(); // recreate the thread

                scanner.setQueueRunning(false);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                BCLog.Log.d(TAG, "mScanScheduleRestartProcessor interrupted");
                scanner.setQueueRunning(false);
                break;
            }
        }
        BCLog.Log.d(TAG, "mScanScheduleRestartProcessor finished");
    }
}

/*
 * Body of the scan schedule thread, which keeps running scan windows while the scanner's
 * restartRequested flag stays true. After each successful scan window it records the stop time,
 * sets an alarm if the screen is off, and waits the off time. The wake lock is released before
 * every wait. With adaptive timing in state 0, one pass is 3000 ms of scanning plus 29400 ms idle.
 */
package com.valtenor.sdk;

class ScanScheduleRunnable implements Runnable {

    private static final String TAG = "ValteNorBLEScheduledScanner";
    final ScheduledBleScanner scanner;

    ScanScheduleRunnable(ScheduledBleScanner scanner) {
        this.scanner = scanner;

    }

    /**
     * Each pass scans for getScanSleepTime, then pauses for getOffSleepTime. Without location
     * services or when startScanning fails, it only waits one scan period and retries.
     * Any interrupt clears restartRequested and returns, skipping the cleanup after the loop.
     */
    @Override
    public void run() {
        // The flag is checked once per pass, so clearing it lets the current step finish before
        // the loop ends; an interrupt ends it sooner.
        while (scanner.isRestartRequested()) {

            BCLog.Log.d(TAG, "mScanScheduleProcessor cancelAlarmManager one");

            // Cancels any alarm left from the previous pass, so at most the one set later in this
            // pass is pending.
            scanner.cancelAlarm();

            if (!ServiceLocator.getInstance().getLocationClient().isAuthorized()) {
                scanner.releaseWakeLock();
                try {
                    Thread.sleep(scanner.getScanSleepTime());
                } catch (InterruptedException e1) {
                    BCLog.Log.d(TAG, "location manager disabled sleep interrupted");
                    scanner.setRestartRequested(false);
                    return;
                }
                BCLog.Log.more(TAG, "location service disabled");
                continue;
            }

            // A false result means no scan is running, so there is nothing to stop before the
            // retry wait.
            if (!scanner.startScanning()) {
                scanner.releaseWakeLock();
                try {
                    Thread.sleep(scanner.getScanSleepTime());
                } catch (InterruptedException e1) {
                    BCLog.Log.d(TAG, "did not start BLE scan sleep interrupted");
                    scanner.setRestartRequested(false);
                    return;
                }
                continue;
            }

            try {
                Thread.sleep(scanner.getScanSleepTime()); // scan time
            } catch (InterruptedException e1) {
                BCLog.Log.d(TAG, "Scan sleep interrupted");
                // The window was cut short, so the scan is still stopped and its time recorded
                // before exit.
                scanner.stopScanning();
                scanner.saveLastScanTime(System.currentTimeMillis());
                scanner.setRestartRequested(false);
                scanner.releaseWakeLock();
                return;
            }

            // If stopping fails, no scan time is saved and the pass retries after a wait of one
            // scan length.
            if (!scanner.stopScanning()) {
                scanner.releaseWakeLock();
                try {
                    Thread.sleep(scanner.getScanSleepTime());
                } catch (InterruptedException e1) {
                    BCLog.Log.d(TAG, "did not stop BLE scan sleep interrupted");
                    scanner.setRestartRequested(false);
                    return;
                }
                continue;
            }

            // Saved only after a successful stop, marking the end of this scan window.
            scanner.saveLastScanTime(System.currentTimeMillis());

            // Authorization is checked again after the scan. If it was lost, the idle wait is
            // skipped and the next pass takes the unauthorized branch.
            if (!ServiceLocator.getInstance().getLocationClient().isAuthorized()) {
                scanner.releaseWakeLock();
                continue;
            }

            // With the screen off, an alarm is set before the idle wait; the next pass cancels it.
            if (scanner.isScreenOff()) {
                scanner.scheduleAlarm();
            }

            scanner.releaseWakeLock();
            try {
                Thread.sleep(scanner.getOffSleepTime());
            } catch (InterruptedException e1) {
                BCLog.Log.d(TAG, "Time between scans sleep interrupted");
                scanner.setRestartRequested(false);
                return;
            }

        }
        // Normal exit, reached when restartRequested is false at the top of the loop. It drops any
        // wake lock and cancels the pending alarm.
        scanner.releaseWakeLock();
        BCLog.Log.d(TAG, "mScanScheduleProcessor cancelAlarmManager two");
        scanner.cancelAlarm();
        BCLog.Log.d(TAG, "mScanScheduleProcessor finished");

    }

}

/*
 * BLE scanner that scans in timed windows on worker threads. startScanner creates a handler thread
 * for result delivery, a schedule thread running ScanScheduleRunnable, and a restart thread
 * running ScanRestartRunnable. The workers coordinate through the volatile restartRequested,
 * queueRunning and restartThreadRunning flags. Window lengths come from settings and the
 * application state and are reloaded when options change. stopScanner clears the flags, interrupts
 * both workers until they die, and cancels alarms.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

abstract class ScheduledBleScanner extends BaseBleScanner implements
        ConfigListener {

    private static final String TAG = "ValteNorBLEScheduledScanner";

    /**
     * Partial wake lock, created on the first acquireWakeLock and then reused.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Idle time between scans in ms, used when adaptive timing is off or the application state is
     * 1 or 2.
     */
    long offTime;
    /**
     * Scan duration in ms, used in the same cases as offTime.
     */
    long onTime;
    /**
     * When false, every application state uses onTime and offTime.
     */
    boolean adaptiveTiming = true;
    private Runnable scheduleRunnable;
    private Runnable restartRunnable;
    /**
     * Handler on handlerThread's looper. It is null before startScanner and after stopScanner, and
     * onDeviceFound drops results while it is null.
     */
    protected Handler handler2;

    /**
     * These fields are static, so one schedule thread and one restart thread are shared by every
     * ScheduledBleScanner in the process.
     */
    protected static volatile Thread scheduleThread;
    protected static volatile Thread restartThread;
    /**
     * restartRequested keeps the schedule loop running, restartThreadRunning keeps the restart
     * loop running, and queueRunning asks the restart loop to replace the schedule thread.
     */
    private volatile Boolean queueRunning;
    private volatile Boolean restartRequested;
    private volatile Boolean restartThreadRunning;

    public ScheduledBleScanner(BLEScannerCallback listener) {
        super(listener);
        scheduleRunnable = new ScanScheduleRunnable(this);
        restartRunnable = new ScanRestartRunnable(this);
        queueRunning = false;
        restartRequested = false;
        restartThreadRunning = false;
        // Starting values only; loadScanTimings below replaces them from settings.
        offTime = 1400;
        onTime = 6000;
        loadScanTimings();
        // Registers for onOptionsChanged, so later settings changes reload the timings.
        ServiceLocator.getInstance().getSettings().addListener(this);
    }

    /**
     * Interrupts the current schedule thread every 10 ms until it has died, then starts a new one.
     * It is synchronized on this scanner, so it never overlaps startScanner, stopScanner or
     * another restart. The restart thread and refreshScan both call it.
     */
    synchronized void restartScheduleThread() {
        try {
            while (scheduleThread != null && scheduleThread.isAlive()) {
                try {
                    BCLog.Log.d(TAG, "Interrupting scan schedule thread");
                    scheduleThread.interrupt();
                    Thread.sleep(10); // wait for interrupt to take complete
                } catch (InterruptedException e) {
                    BCLog.Log.e(TAG, "mScanScheduleRestartProcessor interrupted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            scheduleThread = null;
            if (scheduleThread == null) {
                // The flag is set before start, so the new thread's loop condition is already true
                // when it first checks it.
                setRestartRequested(true);
                BCLog.Log.medium(TAG, "Restart new scan schedule thread");
                scheduleThread = new Thread(scheduleRunnable,
                        "ScanScheduleQueueProcessor");
                scheduleThread.setPriority(Thread.MIN_PRIORITY);
                scheduleThread.start();
            } else {
                releaseWakeLock();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases repeatedly until isHeld is false, so every outstanding hold is dropped, not just
     * one.
     */
    protected void releaseWakeLock() {
        if (wakeLock != null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
                BCLog.Log.d(TAG, "wake lock released.");
            }
        }

    }

    abstract protected boolean stopScanning();

    abstract protected boolean startScanning();

    /**
     * Returns the scan window in ms. With adaptive timing, states 1 and 2 use onTime; every other
     * state, including unknown values, uses 3000 ms.
     */
    protected long getScanSleepTime() {
        synchronized (applicationState) {
            if (!adaptiveTiming) {
                return onTime;
            }

            // application state codes 0 to 4
            switch (applicationState) {
                case 0:
                    return 3000;
                case 1:
                    return onTime;
                case 2:
                    return onTime;
                case 3:
                    return 3000;
                case 4:
                    return 3000;
                default:
                    return 3000;
            }
        }

    }

    /**
     * Returns the pause between scans in ms. With adaptive timing, states 1 and 2 use offTime,
     * states 3 and 4 use 9800 ms, and state 0 or any other value uses 29400 ms. State 3 therefore
     * gives a 3000 ms scan every 12800 ms.
     */
    protected long getOffSleepTime() {

        synchronized (applicationState) {

            if (!adaptiveTiming) {
                return offTime;
            }
            // application state codes 0 to 4
            switch (applicationState) {
                case 0:
                    return 29400;
                case 1:
                    return offTime;
                case 2:
                    return offTime;
                case 3:
                    return 9800;
                case 4:
                    return 9800;
            }

            return 29400;
        }

    }

    @Override
    public void onDeviceFound(BluetoothDevice device, String deviceName,
                              int rssi, byte[] scanRecord) {
        // Results are delivered only while the handler thread is alive. After stopScanner clears
        // handler2 they are dropped.
        Handler deliveryHandler = handler2;
        // Posting moves listener work off the thread that reported the device and onto the handler
        // thread.
        if (deliveryHandler != null && deliveryHandler.getLooper() != null && deliveryHandler
                .getLooper().getThread() != null && deliveryHandler.getLooper()
                .getThread().isAlive()) {

            deliveryHandler.post(new ScanResultDelivery(this, device, deviceName,
                    rssi, scanRecord));
        }
    }

    /**
     * A true value asks the restart thread to replace the schedule thread; refreshScan and the
     * restart thread set it back to false.
     */
    protected void setQueueRunning(boolean running) {
        synchronized (queueRunning) {
            queueRunning = running;
        }
    }

    protected void setRestartRequested(boolean requested) {
        synchronized (restartRequested) {
            restartRequested = requested;
        }
    }

    /**
     * Setup runs only while isAppTokenVerified() is false, and sets it true at the end. Repeated
     * calls therefore do nothing until stopScanner resets it.
     */
    @Override
    public synchronized void startScanner() {

        // When the SDK uses the API, scanning is refused until the app token is verified.
        if (ServiceLocator.getInstance().getSettings().useApi() && ValteNorSDK
                .getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            BCLog.Log.less(TAG, "sdk is using api and app token is not verified.");
            return;
        }

        if (isAppTokenVerified()) {
        } else {

            BCLog.Log.less(TAG, "startScanning");

            registerScreenReceivers();
            // The handler thread and its handler are created once and kept until stopScanner.
            if (handlerThread == null) {
                handlerThread = new HandlerThread(
                        "ValtenorBLEScannerHandlerThread");
                handlerThread.start();
                handler2 = new Handler(handlerThread.getLooper());
            }

            // A null static field means no worker of that kind exists. Each worker's flag is set
            // before start, so its loop sees true on the first check.
            if (scheduleThread == null) {
                setRestartRequested(true);
                BCLog.Log.medium(TAG, "Starting new scan schedule thread");
                scheduleThread = new Thread(scheduleRunnable,
                        "ScanScheduleQueueProcessor");
                scheduleThread.setPriority(Thread.MIN_PRIORITY);
                scheduleThread.start();
            }
            if (restartThread == null) {
                setRestartThreadRunning(true);
                BCLog.Log.medium(TAG, "Starting new scan restart schedule thread");
                restartThread = new Thread(restartRunnable,
                        "ScanScheduleRestartProcessor");
                restartThread.setPriority(Thread.MIN_PRIORITY);
                restartThread.start();
            }
            setAppTokenVerified(true);
        }
    }

    /**
     * Setting false ends the restart loop at its next 100 ms check.
     */
    protected void setRestartThreadRunning(boolean running) {
        synchronized (restartThreadRunning) {
            restartThreadRunning = running;
        }
    }

    /**
     * Runs only if startScanner completed, since it checks the flag set there.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized void stopScanner() {

        try {

            if (isAppTokenVerified()) {
                BCLog.Log.less(TAG, "stopScanning");

                unregisterScreenReceivers();
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    handlerThread.interrupt();
                    handlerThread = null;
                    handler2 = null;
                }

                // The flags are cleared first, so both loops also stop at their next check, not
                // only through the interrupts below.
                setRestartRequested(false);
                setRestartThreadRunning(false);
                setQueueRunning(false);

                // The restart thread is stopped first, so it cannot start a new schedule thread
                // after the one below is stopped.
                while (restartThread != null && restartThread.isAlive()) {
                    try {
                        restartThread.interrupt();
                        Thread.sleep(10); // wait for interrupt to take complete
                    } catch (Exception e) {
                    }
                }
                restartThread = null;

                while (scheduleThread != null && scheduleThread.isAlive()) {
                    try {
                        scheduleThread.interrupt();
                        Thread.sleep(10); // wait for interrupt to take complete
                    } catch (Exception e) {
                    }
                }
                scheduleThread = null;
                // Runs after the schedule thread is gone, so no later pass can start scanning
                // again.
                stopScanning();

                // Stores 0 as the last scan time rather than the current time.
                saveLastScanTime(0L);
                BCLog.Log.d(TAG, "stopScanning cancelAlarmManager");
                cancelAlarm();
                cancelApplicationStateTimer();

                // Clearing the flag lets a later startScanner run its setup again.
                setAppTokenVerified(false);
            }
        } catch (Exception e) {
            // Any exception is printed, and the cleanup steps after the failing one are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Forces a new scan schedule at once. It holds the wake lock while the thread is replaced, and
     * clears queueRunning so the restart thread does not replace the thread a second time. The new
     * schedule loop releases the lock.
     */
    @Override
    public void refreshScan() {
        BCLog.Log.d(TAG, "forceRestartScanning");
        acquireWakeLock();
        setQueueRunning(false);
        restartScheduleThread();

    }

    /**
     * Only logs; Bluetooth becoming ready does not restart scanning here.
     */
    @Override
    protected void onBluetoothReady() {
        BCLog.Log.d(TAG, "restartScanning");

    }

    protected boolean isQueueRunning() {
        synchronized (queueRunning) {
            return queueRunning;
        }
    }

    @Override
    public void onOptionsChanged() {
        // Called by settings after the listener registration in the constructor.
        loadScanTimings();

    }

    protected boolean isRestartRequested() {
        synchronized (restartRequested) {
            return restartRequested;
        }
    }

    protected boolean isRestartThreadRunning() {
        synchronized (restartThreadRunning) {
            return restartThreadRunning;
        }
    }

    /**
     * Reads the energy-saver flag and the scan timings from settings. Above Android 6.0 (API 23),
     * the defaults passed to settings are 1400 ms off and 6000 ms on; on 6.0 and older they are
     * 700 ms and 3000 ms.
     */
    public void loadScanTimings() {
        adaptiveTiming = ServiceLocator.getInstance().getSettings()
                .energySaverScanStrategy();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            offTime = ServiceLocator.getInstance().getSettings()
                    .getHighFrequencyScanInterval(1400);
            onTime = ServiceLocator.getInstance().getSettings()
                    .getScanTime(6000);

        } else {
            offTime = ServiceLocator.getInstance().getSettings()
                    .getHighFrequencyScanInterval(700);
            onTime = ServiceLocator.getInstance().getSettings()
                    .getScanTime(3000);
        }
        BCLog.Log.less(TAG, "scan time: %s on %s off in foreground", onTime, offTime);
    }

    /**
     * Creates the partial wake lock once powerManager exists, then acquires it only if it is not
     * already held, so this adds at most one hold. With no powerManager, nothing is acquired.
     */
    protected void acquireWakeLock() {

        if (wakeLock == null && powerManager != null) {
            BCLog.Log.d(TAG, "mPowerManager is not null");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG + ":");
        }

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            BCLog.Log.d(TAG, "wake lock acquired!");
        }
    }
}

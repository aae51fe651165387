/*
 * Holds the scanning state machine shared by the concrete BLE scanners. An integer application
 * state from 0 to 4, named by describeApplicationState, is derived from a background flag and a
 * count of sites the device is inside. Changes pass through requestApplicationState, which re-arms
 * a delayed ApplicationStateTimer on the main-looper handler, and then applyApplicationState,
 * which stores the state and calls the subclass's refreshScan. Screen and Bluetooth broadcast
 * receivers feed events back into this class, and an AlarmManager alarm restarts the SDK service
 * for deep-sleep wakeups. It also expands 2-, 4- and 16-byte UUID encodings and persists the last
 * scan time.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

abstract class BaseBleScanner {
    protected Handler handler;
    protected BluetoothAdapter bluetoothAdapter;
    protected HandlerThread handlerThread;

    private final BroadcastReceiver screenStateReceiver;
    private final BroadcastReceiver bluetoothStateReceiver;
    private Runnable applicationStateTimer;

    /**
     * Holds values 0 to 4 as described by describeApplicationState; isBackground treats 0 and 4 as
     * background.
     */
    protected volatile Integer applicationState;
    private volatile UUID scanId;
    private volatile Boolean appTokenVerified;
    /**
     * Raw foreground/background flag; isBackground also reports background for states 0 and 4 even
     * when this is false.
     */
    protected volatile Boolean background;
    private volatile Boolean screenOff;
    /**
     * Number of sites currently entered; decrementSitesInsideCount keeps it at zero or above.
     */
    private volatile Integer sitesInsideCount;

    private Context context;
    protected PowerManager powerManager;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    public static String alarmWakeupExtra = "EXTRA_ALARM_WAKEUP";
    public static String lastScanTimeKey = "PREF_LAST_SCAN_TIME";
    /**
     * Base for the short-UUID expansion in uuidFromBytes: a 16- or 32-bit value is added into the
     * top 32 bits of this UUID.
     */
    public static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid shortUuidBase = ParcelUuid.fromString("0000FFFF-0000-0000-8000-000000000000");

    //listener
    protected BLEScannerCallback listener;

    public abstract void startScanner();
    public abstract void stopScanner();
    /**
     * Called by applyApplicationState after a new state has been stored.
     */
    public abstract void refreshScan();
    public abstract void setBeaconRegions(List<BCBeaconRegion> beaconRegions);
    public abstract void onDeviceFound(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord);


    public BaseBleScanner(BLEScannerCallback listener) {
        this.screenStateReceiver = new ScreenStateReceiver(this);
        this.bluetoothStateReceiver = new BluetoothStateReceiver(this);
        this.applicationStateTimer = new ApplicationStateTimer(this);

        BCLog.Log.d("ValteNorBLEScanner", "ValteNorBLEScanner created");
        this.listener = listener;
        // Must be set before the getApplicationState calls below, which synchronize on this field
        // and unbox it.
        applicationState = 0;
        // Uses the main looper, so the ApplicationStateTimer runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        appTokenVerified = Boolean.FALSE;
        screenOff = Boolean.FALSE;
        scanId = UUID.randomUUID();
        // The state was just set to 0, so this starts as true.
        background = getApplicationState() == 0 || getApplicationState() == 4;
        sitesInsideCount = 0;

        // With no service context yet, the alarm objects and power manager stay null and the
        // screen-off flag stays false; scheduleAlarm and cancelAlarm then do nothing.
        context = ValteNorSDKService.getServiceContext();
        if (context != null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmWake = new Intent(context, ValteNorSDKService.class);
            alarmWake.putExtra(alarmWakeupExtra, true);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service. The alarm
            // starts the SDK service with alarmWakeupExtra set to true; Android 12 and later want
            // the pending intent to say it is immutable.
            alarmIntent = PendingIntent.getService(context, 0, alarmWake, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Seeds the screen-off flag from the current screen, because applyApplicationState
            // ignores changes while it is true.
            setScreenOff(!powerManager.isScreenOn());
        }
    }

    /**
     * Returns null for null input or for any length other than 2, 4 or 16. Example: {0xAA, 0xFE}
     * gives bitsValue 0xFEAA, which is shifted to 0x0000FEAA00000000 and added to the base's high
     * bits, giving 0000feaa-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuidFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        int length = bytes.length;
        if (!(length == 2 || length == 4 || length == 16)) {
            return null;
        }

        if (length == 16) {
            // Bytes 8–15 form the high half and bytes 0–7 the low half, each read little-endian,
            // so the whole array is reversed into the UUID.
            ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

            long mostSignificantBitsValue = bb.getLong(8);
            long leastSignificantBitsValue = bb.getLong(0);

            return new UUID(mostSignificantBitsValue, leastSignificantBitsValue);
        } else {
            long bitsValue;
            if (length == 2) {
                // bytes[0] is the low byte; masking with 0xFF stops negative bytes from
                // sign-extending.
                bitsValue = ((long) bytes[0] & 0xFF) + (((long) bytes[1] & 0xFF) << 8);
            } else {
                bitsValue = ((long) bytes[0] & 0xFF) + (((long) bytes[1] & 0xFF) << 8) + (((long) bytes[2] & 0xFF) << 16) + (((long) bytes[3] & 0xFF) << 24);
            }

            // The base's top 32 bits are zero, so the addition cannot carry and only fills them.
            long mostSignificantBitsValue = (bitsValue << 32) + baseUuid.getUuid().getMostSignificantBits();
            long leastSignificantBitsValue = baseUuid.getUuid().getLeastSignificantBits();

            return new UUID(mostSignificantBitsValue, leastSignificantBitsValue);
        }
    }

    /**
     * Returns null in the same cases where uuidFromBytes does.
     */
    public static ParcelUuid parcelUuidFromBytes(byte[] bytes) {
        UUID uuid = uuidFromBytes(bytes);
        if (uuid != null) {
            return new ParcelUuid(uuid);
        } else {
            return null;
        }
    }

    private void storeApplicationState(int value) {
        synchronized (applicationState) {
            applicationState = value;
        }
    }

    private void storeSitesInsideCount(int value) {
        synchronized (sitesInsideCount) {
            sitesInsideCount = value;
        }
    }

    private int getSitesInsideCount() {
        synchronized (sitesInsideCount) {
            return sitesInsideCount;
        }
    }

    /**
     * In background the state is 4 with sites or 0 without; in foreground it is 2 with sites or 3
     * without. For example, foreground with 2 sites requests 2.
     */
    protected void updateApplicationStateFromSites() {
        int state;

        if (isBackground()) {
            if (getSitesInsideCount() > 0) {
                state = 4;
            } else {
                state = 0;
            }
        } else {
            if (getSitesInsideCount() > 0) {
                state = 2;
            } else {
                BCLog.Log.d("ValteNorBLEScanner", "updateApplicationStateBasedOnState");

                state = 3;
            }
        }

        requestApplicationState(state);
    }

    protected int getApplicationState() {
        synchronized (applicationState) {
            return applicationState.intValue();
        }
    }

    protected String describeApplicationState(Integer state) {
        switch (state.intValue()) {
            case 1:
                return "BC_SCAN_STATE_APP_FOREGROUNDED";
            case 2:
                return "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
            case 3:
                return "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
            case 4:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";
            case 0:
            default:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
        }
    }

    protected void requestApplicationState(int state) {
        BCLog.Log.d("ValteNorBLEScanner", "updateApplicationStateWithTimerRequest: " + state);

        // Cancels first, so each new request replaces any pending timer instead of queueing a
        // second one.
        handler.removeCallbacks(applicationStateTimer);

        if (state == 1) {
            BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED");
            // State 1 re-checks after 49 × 800 = 39,200 ms and state 3 after 98 × 800 = 78,400 ms;
            // both re-checks recompute the state from sites.
            handler.postDelayed(applicationStateTimer, 49L * 800L);
        } else if (state == 3) {
            BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE");
            handler.postDelayed(applicationStateTimer, 98L * 800L);
        }

        // Without the API, the "not in site" / "in site" states are swapped for their counterparts
        if (!ServiceLocator.getInstance().getSettings().useApi()) {
            // The timer above is armed from the requested state before this remapping, so a
            // request for 3 still gets its timer even though 2 is what gets stored.
            if (state == 3) {
                state = 2;
            } else if (state == 4) {
                state = 0;
            }
        }

        // Equal states stop here, so re-requesting 1 only restarts its timer and triggers no
        // rescan.
        if (getApplicationState() == state) {
            BCLog.Log.d("ValteNorBLEScanner", "Application state request is the same. Do nothing");
            return;
        } else {
            BCLog.Log.d("ValteNorBLEScanner", "updating applicationState to " + state);
        }

        applyApplicationState(state);
    }

    protected void setScanId(UUID scanId) {
        synchronized (this.scanId) {
            this.scanId = scanId;
        }
    }

    protected void setAppTokenVerified(boolean value) {
        synchronized (appTokenVerified) {
            appTokenVerified = value;
        }
    }

    protected void applyApplicationState(int state) {
        // While the screen is off, changes are dropped unless the current state is 1; the incoming
        // state itself is not checked.
        if (isScreenOff() && getApplicationState() != 1) {
            BCLog.Log.d("ValteNorBLEScanner", "Screen is off. Application state change ignored. %s", describeApplicationState(state));
            return;
        } else {
            BCLog.Log.d("ValteNorBLEScanner", "application state SET to %s", describeApplicationState(state));
        }

        storeApplicationState(state);
        // With the API on and the token not verified, the new state is kept but refreshScan is
        // skipped.
        if (ServiceLocator.getInstance().getSettings().useApi() && ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return;
        }
        refreshScan();
    }

    /**
     * Stores the state directly and bypasses requestApplicationState: no timer is armed, the
     * screen-off check is skipped and refreshScan is not called.
     */
    public void setBackground(boolean background) {
        synchronized (this.background) {
            this.background = background;

            if (this.background) {
                if (getSitesInsideCount() > 0) {
                    storeApplicationState(4);
                } else {
                    storeApplicationState(0);
                }
            } else {
                storeApplicationState(1);
            }
        }
    }

    protected void setScreenOff(boolean value) {
        synchronized (screenOff) {
            this.screenOff = value;
        }
    }

    protected boolean isAppTokenVerified() {
        synchronized (appTokenVerified) {
            return appTokenVerified.booleanValue();
        }
    }

    protected boolean isScreenOff() {
        synchronized (screenOff) {
            return screenOff.booleanValue();
        }
    }

    protected UUID getScanId() {
        synchronized (scanId) {
            return scanId;
        }
    }

    /**
     * State 1 re-requests itself, which only restarts its timer. Any other state is recomputed
     * from the sites.
     */
    public void refreshApplicationState(boolean forceUpdate) {
        BCLog.Log.d("ValteNorBLEScanner", "refreshApplicationState in %s, %d", isBackground() ? "background" : "foreground", getApplicationState());
        if (getApplicationState() == 1) {
            BCLog.Log.d("ValteNorBLEScanner", "SrefreshApplicationState");

            requestApplicationState(1);
        } else {
            updateApplicationStateFromSites();
        }
    }

    public boolean isBackground() {
        synchronized (background) {
            return background || getApplicationState() == 0 || getApplicationState() == 4;
        }
    }

    public void incrementSitesInsideCount() {
        int currentSize = getSitesInsideCount();
        storeSitesInsideCount(currentSize + 1);

        // Only the first entry, from 0 to 1, triggers a refresh; later entries only raise the
        // count.
        if (currentSize == 0 && getSitesInsideCount() > 0) {
            BCLog.Log.d("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
            resetApplicationState();
        }
    }

    public void decrementSitesInsideCount() {
        int currentSize = getSitesInsideCount();
        // Calls made while the count is zero are ignored. Reaching zero refreshes the state; in
        // foreground that gives 3, or 2 when the API is off.
        if (currentSize > 0) {
            storeSitesInsideCount(currentSize - 1);

            if (getSitesInsideCount() == 0) {
                BCLog.Log.d("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
                refreshApplicationState(true);
            }
        }
    }

    public void resetApplicationState() {
        refreshApplicationState(false);
    }

    protected abstract void onBluetoothReady();

    protected void cancelApplicationStateTimer() {
        if (handler != null) {
            // Stops a pending re-check and leaves the current state as it is.
            handler.removeCallbacks(applicationStateTimer);
        }
    }

    protected void registerScreenReceivers() {
        // Unregistering first keeps repeated calls from registering the receivers twice.
        unregisterScreenReceivers();

        if (context == null) {
            // Picks up the service context if it was not available at construction.
            context = ValteNorSDKService.getServiceContext();
        }
        if (context == null) {
            return;
        }

        IntentFilter screenOnOffFilter = new IntentFilter();
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenStateReceiver, screenOnOffFilter);
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        BCLog.Log.d("ValteNorBLEScanner", "screen-onoff revr is registered");
    }

    protected void unregisterScreenReceivers() {
        if (context == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is logged and ignored here, so this also works before any registration.
        try {
            context.unregisterReceiver(screenStateReceiver);
        } catch (IllegalArgumentException ex) {
            BCLog.Log.d("ValteNorBLEScanner", ex.toString());
        }
        try {
            context.unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException ex) {
            BCLog.Log.d("ValteNorBLEScanner", ex.toString());
        }
    }

    @SuppressLint("NewApi")
    protected void scheduleAlarm() {
        BCLog.Log.d("ValteNorBLEScanner", "setAlarmManager");
        // Cancelling first leaves at most one wakeup pending. If construction had no context,
        // nothing is scheduled.
        cancelAlarm();
        if (context != null && alarmManager != null && alarmIntent != null) {
            Configurator config = ServiceLocator.getInstance().getSettings();
            // Uses the elapsed-time clock; for example, 15 minutes gives now + 900,000 ms.
            long nextAlarmInMilliseconds = SystemClock.elapsedRealtime() + config.getDeepSleepWakeupMinutes() * 60L * 1000L;

            BCLog.Log.d("ValteNorBLEScanner", "setAlarmManager for %d mins", config.getDeepSleepWakeupMinutes());

            // From Android 6 on, setAndAllowWhileIdle lets the alarm fire in Doze; older versions
            // use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmInMilliseconds, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmInMilliseconds, alarmIntent);
            }
        }
    }

    protected void cancelAlarm() {
        BCLog.Log.d("ValteNorBLEScanner", "cancelAlarmManager");
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * The time must be non-null because putLong unboxes it; apply writes to disk asynchronously.
     */
    protected void saveLastScanTime(Long time) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(lastScanTimeKey, time);
        ed.apply();
    }

    /**
     * Returns 0 when there is no context or when nothing has been saved.
     */
    public Long getLastScanTime() {
        Long givenTime = 0L;
        if (context == null) {
            return givenTime;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(lastScanTimeKey)) {
            givenTime = prefs.getLong(lastScanTimeKey, 0);
        }

        return givenTime;
    }
}

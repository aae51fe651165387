/*
 * Runs the SDK's beacon, location and analytics work inside a JobIntentService. onStartCommand
 * picks an app token from the start intent, the Configurator or encrypted preferences, then either
 * checks it locally (startPurringWithoutApiWithAppToken) or verifies it through the account
 * manager (startPurringWithAppToken and verifyApp); both paths end in runSDK, which calls
 * startRunning to hand the shared LocalStorageManager to the ServiceLocator components and start
 * them. The scanner, the service context and the status flags are static, so static entry points
 * such as didEnterForeground, startScanning and dispatchScanResult can work without an instance
 * and use a null context to tell that no service exists. Foreground or background changes that
 * arrive too early are recorded and replayed by runSDK. On Android O and later, onHandleWork calls
 * onStartCommand and then blocks on mServiceContextLock until onDestroy, which stops everything
 * through stopRunning, calls notifyAll.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ValteNorSDKService extends JobIntentService{

    /**
     * Guards mServiceContext and is also the monitor that onHandleWork waits on and onDestroy
     * notifies, which ties the job's lifetime to the service's.
     */
    private static final Object mServiceContextLock = new Object();
    private static final Object mValteNorSDKServiceIDLock = new Object();
    private static Context mServiceContext;
    /**
     * Created lazily by getValteNorSDKServiceID and reset in onDestroy, so each service lifetime
     * logs its own id; the last log in onDestroy already creates the next one.
     */
    private static UUID mValteNorSDKServiceID;

    /**
     * WeakHashMap holds its keys weakly, so an entry can disappear once nothing else strongly
     * references the key string; callers that want to stay registered must keep their key
     * reachable.
     */
    private static WeakHashMap<String, IValteNorSDKServiceCallback> mValteNorSDKServiceCallbacks = new WeakHashMap<>();
    private static WeakHashMap<String, ValteNorSDKCallback> mValteNorSDKCallbacks = new WeakHashMap<>();
    /**
     * Assigned only in onCreate, under mValteNorBLEScannerLock; it stays null below API 18, and
     * every use in this class checks for null first.
     */
    private static BaseBleScanner mValteNorBLEScanner;
    private static final Object mValteNorBLEScannerLock = new Object();
    /**
     * Set to true only as the last step of startRunning and back to false in stopRunning. It gates
     * runSDK, startScanning, stopScanning and the early return in onStartCommand.
     */
    private static Boolean mIsRunning = false;

    private LocalStorageManager mLocalStorageManager;

    /**
     * Used both as the preferences key for the SecurityUtils-encrypted token and as the extra name
     * onStartCommand reads the plain or encrypted token from.
     */
    static final String ValteNorSDK_APP_TOKEN_KEY = "ValteNorSDK_APP_TOKEN";

    /**
     * Preferences key of the string set of notification IDs; each ID's fields live under keys of
     * the form "BCLocalNotification_<id>_<field>", which retrieveLocalNotifications reads back.
     */
    static final String ValteNorSDK_SERVICE_LOCAL_NOTIFICATIONS_SET = "BCLocalNotification_LocalNotificationsSet";

    static final String ValteNorSDK_SITE = "ValteNorSDK_SITE";
    static final String ValteNorSDK_SITE_ID = "ValteNorSDK_SITE_ID";

    /**
     * Guards the two pending flags below; at most one of them is true, because every writer sets
     * one and clears the other, so the latest deferred transition wins.
     */
    private static final Object mPendingEnteringOperationLock = new Object();
    private static boolean mPendingEnteringForeground = false;
    private static boolean mPendingEnteringBackground = false;

    /**
     * Status flags read and written through the small synchronized accessors below; each setter
     * replaces the Boolean object, so callers should go through the accessors rather than the
     * fields.
     */
    private static Boolean mIsVerifyingApp = false;
    private static Boolean mIsStartingToPurr = false;
    private static Boolean mWasAppTokenInvalid = false;
    private static Boolean mIsStoppingPurring = false;

    /**
     * Created on demand in runSDK once a background callback class is configured, then kept for
     * the instance's lifetime.
     */
    private BCBeaconManager mBCBeaconManager;
    private BCBeaconManagerCallback cbEmbedded;

    static {
        // The native methods declared here (nativeMagic, nativeStartRunning, nativeStopRunning)
        // all need this library, so it is loaded when the class is initialized; if it cannot be
        // found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("valtenor_sdk");
    }
    /**
     * Called only from onScanRecord with manufacturer data and the region manager's proximity UUID
     * array; the result is cast to Map, and a null result means the record is dropped.
     */
    static native Object nativeMagic(Object magic, Object key);

    static BaseBleScanner getBLEScanner() {
        synchronized (mValteNorBLEScannerLock) {
            return mValteNorBLEScanner;
        }
    }

    /**
     * Forwards a raw scan result to whichever scanner onCreate built; before onCreate, or below
     * API 18, the result is silently dropped.
     */
    static void dispatchScanResult(BluetoothDevice device, String displayName, int RSSI, byte[] scanRecord) {
        if (getBLEScanner() != null) {
            getBLEScanner().onDeviceFound(device, displayName, RSSI, scanRecord);
        }
    }

    static void unregisterServiceCallback(String key) {
        BCLog.Log.d("ValteNorSDKService", "unregisterValteNorSDKServiceCallback: %s", key);
        ValteNorSDKService.getValteNorSDKServiceCallbacks().remove(key);
    }

    /**
     * A second registration under the same key replaces the earlier callback.
     */
    static void registerServiceCallback(String key, IValteNorSDKServiceCallback callback) {
        BCLog.Log.d("ValteNorSDKService", "registerValteNorSDKServiceCallback: %s", key);
        ValteNorSDKService.getValteNorSDKServiceCallbacks().put(key, callback);
    }

    static void registerCallback(String key, ValteNorSDKCallback callback) {
        BCLog.Log.d("ValteNorSDKService", "registerValteNorSDKCallback: %s", key);
        ValteNorSDKService.getValteNorSDKCallbacks().put(key, callback);
    }

    static void setAppTokenInvalid(boolean bInvalid){
        synchronized (mWasAppTokenInvalid) {
            mWasAppTokenInvalid = bInvalid;
        }
    }
    static Boolean isRunning(){
        synchronized (mIsRunning) {
            return mIsRunning;
        }
    }

    static void setStoppingPurring(boolean stopping){
        synchronized (mIsStoppingPurring) {
            mIsStoppingPurring = stopping;
        }
    }

    static boolean isStartingToPurr(){
        synchronized (mIsStartingToPurr) {
            return mIsStartingToPurr;
        }
    }

    /**
     * Keeps the access key and secret key in step with encrypted preferences. When the
     * Configurator lacks either one, both are decrypted from preferences if both entries exist;
     * otherwise the current pair is encrypted and stored. It runs only on the API path of
     * onStartCommand, once a token is present.
     */
    private void checkCredentials() {
        //The Android keystore needs API 18 or higher.
        if (Build.VERSION.SDK_INT < 18)
            return;

        // The keystore alias is the package name plus the class simple name, e.g.
        // "com.example.app" gives "com.example.app.ValteNorSDKService". Changing this makes
        // previously stored credentials undecryptable.
        final String ANDROID_KEY_STORE = getServiceContext().getPackageName() + "." + ValteNorSDKService.class.getSimpleName();
        // The preferences file is named after the package and also holds the app token and the
        // local notification data.
        SharedPreferences sharedPreferences = getServiceContext().getSharedPreferences(getServiceContext().getPackageName(), Context.MODE_PRIVATE);
        Configurator configurator = ServiceLocator.getInstance().getSettings();
        if (StringUtils.isBlank(configurator.getAccessKey()) || StringUtils.isBlank(configurator.getSecretKey())) {
            if (sharedPreferences.contains("ValteNorSDK_USERNAME") && sharedPreferences.contains("ValteNorSDK_PASSWORD")) {
                String encryptedUsername = sharedPreferences.getString("ValteNorSDK_USERNAME", "");
                String encryptePasswd = sharedPreferences.getString("ValteNorSDK_PASSWORD", "");
                configurator.setAccessCredentials(
                        AndroidKeyStoreUtils.decryptString(getServiceContext(), encryptedUsername, ANDROID_KEY_STORE),
                        AndroidKeyStoreUtils.decryptString(getServiceContext(), encryptePasswd, ANDROID_KEY_STORE));
            }
        } else {
            String encryptedUsername = AndroidKeyStoreUtils.encryptString(getServiceContext(), configurator.getAccessKey(), ANDROID_KEY_STORE);
            String encryptePasswd = AndroidKeyStoreUtils.encryptString(getServiceContext(), configurator.getSecretKey(), ANDROID_KEY_STORE);
            // commit writes synchronously, so the credentials are on disk before startup
            // continues.
            sharedPreferences.edit()
                .putString("ValteNorSDK_USERNAME", encryptedUsername)
                .putString("ValteNorSDK_PASSWORD", encryptePasswd)
                .commit();
        }
    }

    /**
     * Called from onDestroy; afterwards restoreAppToken finds no stored value, so a later start
     * needs a token from the intent or the Configurator.
     */
    private void clearAppToken() {
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                .remove(ValteNorSDKService.ValteNorSDK_APP_TOKEN_KEY).apply();
    }

    /**
     * Merges the options that runSDK stored through saveOptions into the Configurator, then
     * configures the SDK; onStartCommand uses it only when the token did not come from the intent
     * and the Configurator is not yet configured.
     */
    private void configureValteNorSDKWithOptions() {
        Configurator configurator = ServiceLocator.getInstance().getSettings();
        if(configurator == null) {
            return;
        }
        configurator.mergeOptions(configurator.restoreSavedOptions());
        configurator.configureSdk();
    }

    static boolean isAppTokenInvalid(){
        synchronized (mWasAppTokenInvalid) {
            return mWasAppTokenInvalid;
        }
    }

    static boolean isStoppingPurring(){
        synchronized (mIsStoppingPurring) {
            return mIsStoppingPurring;
        }
    }

    /**
     * Asks the beacon handler to refresh beacons for the site named in the broadcast; an intent
     * without the site extra is ignored.
     */
    private BroadcastReceiver didCacheSite = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BCSiteInternal site = intent.getParcelableExtra(ValteNorSDKService.ValteNorSDK_SITE);
            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "didCacheSite %s: %s", getPackageName(), site);
            if (site != null)
                ServiceLocator.getInstance().getHandler().requestBeaconRefresh(site.getSiteID());
        }
    };

    /**
     * Passes the site ID straight on, so a broadcast missing the extra hands null to
     * removeBeaconsForSite.
     */
    private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String siteID = intent.getStringExtra(ValteNorSDKService.ValteNorSDK_SITE_ID);
            ServiceLocator.getInstance().getHandler().removeBeaconsForSite(siteID);
        }
    };

    /**
     * Each connectivity change that leaves the device connected schedules analytics uploads and,
     * through reverifyApp, retries verification for a token that is still not verified.
     */
    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isConnected(getServiceContext())) {
                ServiceLocator.getInstance().getAnalytics().scheduleUploads();
                reverifyApp();
            }
        }
    };

    /**
     * With no service alive, the transition is recorded for runSDK to replay. Unlike
     * didEnterForeground, this method does not defer when the service exists but is not running.
     */
    static void didEnterBackground(){
        if(getServiceContext() == null) {
            synchronized (mPendingEnteringOperationLock) {
                mPendingEnteringBackground = true;
                mPendingEnteringForeground = false;
            }
            return;
        }

        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "didEnterBackground");

        // Without a scanner, the callbacks are not notified either.
        if (getBLEScanner() == null)
        {
            return;
        }

        // The scanner is switched to background mode before its application state is reset, so the
        // reset sees the new mode.
        getBLEScanner().setBackground(true);
        getBLEScanner().resetApplicationState();

        // This iterates the live key set. A callback that registers or unregisters from
        // onDidEnterBackground would change the map mid-iteration.
        for (String cbKey : ValteNorSDKService.getValteNorSDKCallbacks().keySet()) {
            ValteNorSDKCallback cb = ValteNorSDKService.getValteNorSDKCallbacks().get(cbKey);
            if (cb != null) {
                cb.onDidEnterBackground();
            }
        }
    }

    /**
     * Defers when there is no service, when it is not running yet, or while it is stopping; runSDK
     * replays the latest deferred transition once startup finishes.
     */
    static void didEnterForeground(){
        if(getServiceContext() == null  || !isRunning() || isStoppingPurring()) {
            synchronized (mPendingEnteringOperationLock) {
                mPendingEnteringForeground = true;
                mPendingEnteringBackground = false;
            }
            return;
        }

        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "didEnterForeground");
        if (getBLEScanner() == null)
            return;

        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "BLEScanner is in " + (getBLEScanner().isBackground() ? "background" : "foreground"));
        // Regions are requested only on an actual background-to-foreground change; a repeated
        // foreground call just resets the scanner state.
        if (getBLEScanner().isBackground()) {
            ServiceLocator.getInstance().getBeaconRegionManager().requestRegionsIfDue();
            getBLEScanner().setBackground(false);
        }

        getBLEScanner().resetApplicationState();

        // The keys are copied, so a callback may register or unregister from onDidEnterForeground.
        WeakHashMap<String, ValteNorSDKCallback> copyCbs = new WeakHashMap<>(ValteNorSDKService.getValteNorSDKCallbacks());
        for (String cbKey : copyCbs.keySet()) {
            // Looks up the live map, so a callback removed by an earlier callback in this loop is
            // skipped.
            ValteNorSDKCallback cb = ValteNorSDKService.getValteNorSDKCallbacks().get(cbKey);
            if (cb != null) {
                cb.onDidEnterForeground();
            }
        }
    }

    /**
     * The lock covers only reading the reference; callers then use the returned map directly.
     */
    private static WeakHashMap<String, ValteNorSDKCallback> getValteNorSDKCallbacks() {
        synchronized (mValteNorSDKCallbacks) {
            return mValteNorSDKCallbacks;
        }
    }

    private static WeakHashMap<String, IValteNorSDKServiceCallback> getValteNorSDKServiceCallbacks() {
        synchronized (mValteNorSDKServiceCallbacks) {
            return mValteNorSDKServiceCallbacks;
        }
    }

    public static UUID getValteNorSDKServiceID() {
        synchronized (mValteNorSDKServiceIDLock) {
            if (mValteNorSDKServiceID == null) {
                mValteNorSDKServiceID = UUID.randomUUID();
            }
            return mValteNorSDKServiceID;
        }
    }

    public static Context getServiceContext() {
        synchronized (mServiceContextLock) {
            return mServiceContext;
        }
    }

    /**
     * Returns the stored preference value as saveAppToken wrote it, meaning the
     * SecurityUtils-encrypted form rather than the plain token. It returns null when no service
     * exists or nothing is stored.
     */
    public static String getToken() {
        if (getServiceContext() == null) return null;
        return getServiceContext().getSharedPreferences(getServiceContext().getPackageName(), MODE_PRIVATE).getString(ValteNorSDKService.ValteNorSDK_APP_TOKEN_KEY, null);
    }

    /**
     * Each call raises the scanner's count of sites the device is inside; stopScanning lowers it.
     * Calls made while the service is not running are dropped, so the count changes only while
     * running.
     */
    static void startScanning() {
        if (!isRunning()){
            return;
        }

        if (getBLEScanner() != null){
            getBLEScanner().incrementSitesInsideCount();
        }
    }

    static void stopScanning() {
        if (!isRunning()){
            return;
        }

        if (getBLEScanner() != null) {
            getBLEScanner().decrementSitesInsideCount();
        }
    }

    private static boolean isVerifyingApp(){
        synchronized (mIsVerifyingApp) {
            return mIsVerifyingApp;
        }
    }

    static void updateScanner() {
        if (getBLEScanner() != null) {
            getBLEScanner().resetApplicationState();
        }
    }

    /**
     * Removes both encrypted credentials; unless the Configurator holds keys again,
     * checkCredentials has nothing to restore on the next start.
     */
    static void clearCredentials() {
        if (getServiceContext() != null) {
            getServiceContext().getSharedPreferences(getServiceContext().getPackageName(), MODE_PRIVATE)
                    .edit()
                    .remove("ValteNorSDK_USERNAME")
                    .remove("ValteNorSDK_PASSWORD")
                    .commit();
        }
    }

    /**
     * Gives clients that bind below Android O direct access to the running instance.
     */
    public class LocalBinder extends Binder {
        public ValteNorSDKService getService() {
            return ValteNorSDKService.this;
        }
    }

    private final IBinder mValteNorSDKServiceBinder = new LocalBinder();

    public LocalStorageManager getLocalStorageManager() {
        return mLocalStorageManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // On O and later the JobIntentService binder from the superclass is returned instead of
        // LocalBinder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return super.onBind(intent);
        }

        return mValteNorSDKServiceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "ValteNorSDKService onCreate: %s", getValteNorSDKServiceID());
        Log.d( "ValteNor", "onCreate ValteNor_SDK_Version:" + getValteNorSDKServiceID()   );

        // Marks startup as in progress before anything else. Every path that stops or finishes
        // startup clears the flag again.
        setIsStartingToPurr(true);
        setStoppingPurring(false);

        synchronized (mServiceContextLock) {
            // From here on, static entry points such as didEnterForeground treat a service as
            // alive.
            mServiceContext = this;
        }

        // This storage manager is handed to the analytics, notifier, request manager, device info
        // and beacon cache in startRunning, and is closed in onDestroy.
        mLocalStorageManager = new LocalStorageManager(getApplicationContext());

        registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The action is the base name plus the package name, e.g.
        // "com.valtenor.sdk.ACTION_DID_CACHE_SITE_com.example.app". This keeps apps sharing the
        // SDK from receiving each other's broadcasts. Senders must build the action with the same
        // format.
        ContextCompat.registerReceiver(this, didCacheSite, new IntentFilter(String.format(Locale.US, "%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", getPackageName())), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, didRemoveCachedSite, new IntentFilter(String.format(Locale.US, "%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", getPackageName())), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Lollipop and later use LollipopScanner unless the settings ask for the fallback; API 18
        // to 20 use LegacyLeScanner; older devices get no scanner at all. Every choice shares the
        // static callback defined at the end of the class.
        synchronized (mValteNorBLEScannerLock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (ServiceLocator.getInstance().getSettings().scannerFallback()) {
                    mValteNorBLEScanner = new LegacyLeScanner(mValteNorBLEScannerCallback);
                } else {
                    mValteNorBLEScanner = new LollipopScanner(mValteNorBLEScannerCallback);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mValteNorBLEScanner = new LegacyLeScanner(mValteNorBLEScannerCallback);
                } else {
                    Log.e(ValteNorSDKService.class.getSimpleName(), "Android Api < 18.");
                }
            }
        }
    }

    /**
     * Teardown order matters: receivers go first so no broadcast arrives midway, and stopRunning
     * runs while the ServiceLocator still holds its components, because clear() comes later. The
     * notifyAll near the end releases the thread parked in onHandleWork.
     */
    @Override
    public void onDestroy() {
        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "ValteNorSDKService onDestroy: %s", getValteNorSDKServiceID());

        unregisterReceiver(mNetworkStatusReceiver);
        unregisterReceiver(didCacheSite);
        unregisterReceiver(didRemoveCachedSite);
        setIsStartingToPurr(false);

        stopRunning();

        synchronized (mServiceContextLock) {
            mServiceContext = null;
        }

        synchronized (mValteNorSDKServiceIDLock){
            mValteNorSDKServiceID = null;
        }

        // Iterates a copy so that a callback may unregister from onDidStopService. The
        // service-callback map itself is not cleared, so those registrations carry over to the
        // next service instance.
        WeakHashMap<String, IValteNorSDKServiceCallback> copyCbs = new WeakHashMap<>(ValteNorSDKService.getValteNorSDKServiceCallbacks());
        for (String cbKey : copyCbs.keySet()) {
            IValteNorSDKServiceCallback cb = copyCbs.get(cbKey);
            if (cb != null) {
                cb.onDidStopService();
            }
        }

        ServiceLocator.getInstance().clear();
        // SDK callbacks are dropped here and must be registered again for the next service
        // instance.
        getValteNorSDKCallbacks().clear();

        if(mLocalStorageManager != null) {
            mLocalStorageManager.close();
        }

        clearAppToken();

        synchronized (mServiceContextLock) {
            // Wakes the thread waiting in onHandleWork, which lets that job finish.
            mServiceContextLock.notifyAll();
        }
        Log.d( "ValteNor", "onDestroy ValteNor_SDK_Version:2.1.4-r5, hash:4fc5eeb, sid:" + getValteNorSDKServiceID()   );

        super.onDestroy();
    }

    /**
     * Runs on the JobIntentService worker thread. On O and later it calls onStartCommand itself
     * with zero flags and startId; below O, result stays START_STICKY without that call. A sticky
     * result parks this thread on mServiceContextLock until onDestroy, while START_NOT_STICKY (a
     * blank token on the API path) returns at once.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "ValteNorSDKService onHandleWork: %s", getValteNorSDKServiceID());
        Log.d( "ValteNor", "onHandleWork ValteNor_SDK_Version:" + getValteNorSDKServiceID()   );

        try
        {
            int result = START_STICKY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                result = onStartCommand(intent, 0 /* flags */, 0 /* startId */);
            }

            synchronized (mServiceContextLock) {
                if (result == START_STICKY) {
                    mServiceContextLock.wait();
                }
            }
        }
        catch (InterruptedException ex)
        {
            // An interrupt ends the wait early, and the work is then logged as finished.
            ex.printStackTrace();
        }

        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "ValteNorSDKService onHandleWork finished: %s", getValteNorSDKServiceID());
        Log.d( "ValteNor", "onHandleWork finished ValteNor_SDK_Version:" + getValteNorSDKServiceID()   );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "ValteNorSDKService onStartCommand: %s", getValteNorSDKServiceID());
        Log.d( "ValteNor", "ValteNor_SDK_Version:2.1.4-r5, hash:4fc5eeb, sid:" + getValteNorSDKServiceID()   );

        // An alarm wakeup refreshes the scan before the running check, so the refresh also happens
        // when the service is already running.
        if(intent != null && intent.hasExtra(BaseBleScanner.alarmWakeupExtra) && intent.getBooleanExtra(BaseBleScanner.alarmWakeupExtra, false))
        {
            if(mValteNorBLEScanner != null)
            {
                mValteNorBLEScanner.refreshScan();
            }
        }

        if (isRunning()) {
            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "ValteNorSDKService already running");
            // there is a running service then nothing to do ...
            return START_STICKY;
        }

        // Attaches the locator's scanner to this service before any token handling, so this also
        // happens on the paths that later return START_NOT_STICKY.
        ServiceLocator.getInstance().getScanner().attach(this);

        final Configurator configurator = ServiceLocator.getInstance().getSettings();
        String apiKey;

        //Get the App token
        if (intent != null && !StringUtils.isBlank(intent.getStringExtra(ValteNorSDK_APP_TOKEN_KEY))) {
            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "Retrieving app token from intent");
            apiKey = intent.getStringExtra(ValteNorSDK_APP_TOKEN_KEY);
            if(configurator.encryptedToken()){
                apiKey = SecurityUtils.decryptString(apiKey);
            }
        } else {
            if (!StringUtils.isBlank(configurator.getApiKey())) {
                BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "Retrieving app token from configurator");
                apiKey =  configurator.getApiKey();
            } else {
                BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "Retrieving app token from storage");
                // restoreAppToken decrypts whatever is stored; with nothing stored it decrypts an
                // empty string.
                apiKey = restoreAppToken();
            }

            if(!configurator.getConfigured()){
                BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "Configure SDK with options");
                configureValteNorSDKWithOptions();
            }
        }

        // Without the API, the local path runs even when the token is blank; it does its own blank
        // and expiry checks.
        if(!configurator.useApi()) {

            startPurringWithoutApiWithAppToken(apiKey);

            return START_STICKY;
        }

        // On the API path a blank token ends startup. START_NOT_STICKY also keeps onHandleWork
        // from waiting.
        if (StringUtils.isBlank(apiKey)) {
            if (isRunning()) {
                stopSelf();
                BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "App token is empty, stopping SDK.");
            }

            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "oncommandstart return not sticky");
            return START_NOT_STICKY;
        }

        checkCredentials();

        startPurringWithAppToken(apiKey);

        return START_STICKY;
    }

    /**
     * Stores the key in the Configurator and in preferences, then lets the account manager restore
     * and verify it. An app that is already VERIFIED starts at once and skips further verification
     * if it was last verified within the remote-config refresh interval; otherwise verifyApp runs,
     * and its success calls runSDK, which returns early when the app is already running.
     */
    private void startPurringWithAppToken(final String apiKey) {
        final Configurator configurator = ServiceLocator.getInstance().getSettings();
        BCLog.Log.d("ValteNorSDKService", "startPurringWithAppToken");
        BCLog.Log.d("ValteNorSDKService", "isConfigured %s", configurator.getConfigured());

        configurator.setApiKey(apiKey);

        if(!configurator.getConfigured()){
            configurator.configureSdk();
        }

        saveAppToken(apiKey);

        final BCAccountManager accountManager = ServiceLocator.getInstance().getAccountManager();
        accountManager.attemptAppRestoreAndVerifyWithToken(apiKey);

        // The verification status is read right after the restore attempt, so it is whatever that
        // call left in place.
        if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            setIsVerifyingApp(false);

            BCLog.Log.d("ValteNorSDKService", "startPurringWithAppToken runSDK");
            runSDK();

            if(accountManager.getVerifiedApp() != null && accountManager.getVerifiedApp().wasVerifiedWithinTimeInterval(configurator.getRemoteConfigRefreshInterval())){
                return;
            }
        }

        verifyApp();
    }

    /**
     * Local mode with no server: it disables the three server-backed options and configures. When
     * localTokenEnabled is set, the token must parse as a dated value whose date is still ahead.
     * Each failed check logs, clears the starting flag and returns without running.
     */
    private void startPurringWithoutApiWithAppToken(final String apiKey) {
        final Configurator configurator = ServiceLocator.getInstance().getSettings();
        BCLog.Log.d("ValteNorSDKService", "startPurringWithoutApiWithAppToken");
        BCLog.Log.d("ValteNorSDKService", "isConfigured %s", configurator.getConfigured());
        //We don't need verify the app or restore session from server, therefore we mark any verifying app or invalid token as false.
        setIsVerifyingApp(false);

        setAppTokenInvalid(false);

        Map dictUserSettingsOptions = new HashMap<>();
        dictUserSettingsOptions.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "false");
        dictUserSettingsOptions.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        dictUserSettingsOptions.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "false");

        // The options are merged before configureSdk so that configuring already sees them
        // disabled.
        configurator.mergeOptions(dictUserSettingsOptions);
        configurator.configureSdk();

        if (configurator.localTokenEnabled()) {
            if (StringUtils.isBlank(apiKey)) {
                stopRunning();
                String strMessage = "Stopping SDK 522: app token is empty.";
                Log.e("ValteNorSDKService", strMessage);

                setIsStartingToPurr(false);

                return;
            } else {
                // Only the Date half of the parsed pair is used; a null pair or a null date counts
                // as an invalid token.
                Pair<Date, Long> stringPair = SecurityUtils.parseDatedValue(apiKey);
                if (stringPair == null || stringPair.first == null){
                    stopRunning();
                    String strMessage = "Stopping SDK 529: app token is invalid.";
                    Log.e("ValteNorSDKService", strMessage);

                    setIsStartingToPurr(false);

                    return;
                }

                // Expiry is strict: with a parsed date one hour before the current time,
                // currentTimeMillis is larger, so the SDK stops; a date one hour ahead passes.
                if (System.currentTimeMillis() > stringPair.first.getTime()){
                    stopRunning();
                    String strMessage = "Stopping SDK 536: ValteNor SDK is expired(" + stringPair.first.toString() + ").";
                    Log.e("ValteNorSDKService", strMessage);

                    setIsStartingToPurr(false);

                    return;
                }
            }
        }

        configurator.setApiKey(apiKey);

        if(!configurator.getConfigured()){
            configurator.configureSdk();
        }

        // Stored in the same encrypted form that restoreAppToken decrypts; apply writes
        // asynchronously, unlike commit in saveAppToken.
        String encryptedToken = SecurityUtils.encryptString(apiKey);

        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                .putString(ValteNorSDKService.ValteNorSDK_APP_TOKEN_KEY, encryptedToken).apply();

        if(StringUtils.isBlank(apiKey) && configurator.useApi()){
            BCLog.Log.less(ValteNorSDKService.class.getSimpleName(), "Stopping SDK: app token is null and sdk is using api.");

            stopRunning();

            String errMsg = "Stopping SDK 599: app token is null.";
            BCLog.Log.less(ValteNorSDKService.class.getSimpleName(), errMsg);

            setIsStartingToPurr(false);
        } else {
            runSDK();
        }
    }

    /**
     * Guarded by isRunning, so repeated calls (for example a verification success after
     * startPurringWithAppToken already started) do nothing. The steps are: reschedule local
     * notifications, start the components, persist options, notify service callbacks, replay a
     * deferred transition, then build the configured background callback.
     */
    final void runSDK() {

        if (isRunning())
            return;

        final Configurator configurator = ServiceLocator.getInstance().getSettings();

        retrieveLocalNotifications();

        startRunning();
        // Persisted so that configureValteNorSDKWithOptions can restore these options on a later
        // start without an intent token.
        configurator.saveOptions(getServiceContext());

        // The key set is copied so that onDidStartService may register or unregister callbacks.
        Set<String> Keys = new HashSet<>(ValteNorSDKService.getValteNorSDKServiceCallbacks().keySet());

        for (String cbKey : Keys) {
            IValteNorSDKServiceCallback cb = ValteNorSDKService.getValteNorSDKServiceCallbacks().get(cbKey);
            if (cb != null) {
                cb.onDidStartService();
            }
        }

        // Java monitors are reentrant, so the deferral branch inside didEnterForeground or
        // didEnterBackground can take this lock again on the same thread without deadlocking; the
        // flag is cleared first so a replay that defers again records a fresh request.
        synchronized (mPendingEnteringOperationLock) {
            if (mPendingEnteringForeground) {
                mPendingEnteringForeground = false;
                ValteNorSDKService.didEnterForeground();
            }
            else if (mPendingEnteringBackground) {
                mPendingEnteringBackground = false;
                ValteNorSDKService.didEnterBackground();
            }
        }

        if (getBLEScanner() != null)
            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "ValteNorSDKService running in %s", getBLEScanner().isBackground() ? "background" : "foreground");

        // The configured class is loaded by name and built with its public constructor that takes
        // a Context, passing the application context. If the class or the constructor is missing,
        // or the constructor throws, the stack trace is printed and no callback is registered.
        String backgroundCallbackClassName = configurator.getBeaconManagerCallbackClass();

        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "Retrieving background callback class: " + backgroundCallbackClassName);

        if (!StringUtils.isBlank(backgroundCallbackClassName)){
            if(mBCBeaconManager == null) {
                mBCBeaconManager = new BCBeaconManager();
            }

            try {
                Class callbackClass = Class.forName(backgroundCallbackClassName);

                Constructor constructor = callbackClass.getConstructor(Context.class);
                if(constructor != null) {
                    cbEmbedded = (BCBeaconManagerCallback) constructor.newInstance(getApplicationContext());
                }
                else {
                    cbEmbedded = (BCBeaconManagerCallback) callbackClass.getConstructor().newInstance();
                }

                if(cbEmbedded instanceof BCBeaconManagerCallback) {
                    mBCBeaconManager.registerCallback(cbEmbedded);
                }

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * commit makes the write synchronous, so the encrypted token is on disk before verification
     * starts.
     */
    private void saveAppToken(String apiKey) {
        String encryptedToken = SecurityUtils.encryptString(apiKey);

        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                .putString(ValteNorSDKService.ValteNorSDK_APP_TOKEN_KEY, encryptedToken).commit();
    }

    /**
     * Retries verification only in API mode, only while the status is NOT_VERIFIED (an INVALID
     * token is not retried) and only when no verification is in flight.
     */
    final void reverifyApp() {
        if (ServiceLocator.getInstance().getSettings().useApi() &&
                ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED &&
                !isVerifyingApp() ) {

            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "re-verify app.");

            verifyApp();
        }
    }

    private String restoreAppToken() {
        final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        String encryptedToken = sharedPreferences.getString(ValteNorSDKService.ValteNorSDK_APP_TOKEN_KEY, "");
        return SecurityUtils.decryptString(encryptedToken);
    }

    private static void setIsRunning(Boolean isRunning){
        synchronized (ValteNorSDKService.mIsRunning) {
            ValteNorSDKService.mIsRunning = isRunning;
        }
    }

    /**
     * Does nothing unless the service is running. The running flag is cleared before teardown, so
     * isRunning checks made during teardown already see the service as stopped. Namespace
     * monitoring and caching are stopped under the same Configurator flags that started them,
     * which mirrors startRunning.
     */
    final void stopRunning() {
        if (!isRunning())
            return;

        setIsVerifyingApp(false);

        setIsRunning(false);

        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler();

        beaconManager.stopCommandQueue();

        if(getBLEScanner() != null) {
            getBLEScanner().stopScanner();
        }

        final Configurator configurator = ServiceLocator.getInstance().getSettings();

        beaconManager.stopDiscoveringBeacons();

        if(configurator.monitorValteNorRegionOnStartup()) {
            beaconManager.stopMonitoringNamespace();
        }

        if(configurator.monitorAllRegionsOnStartup()) {
            beaconManager.disableCaching();
        }

        ServiceLocator.getInstance().getLocationProcessor().stopProcessingOperationQueues();
        ServiceLocator.getInstance().getAnalytics().stop();
        ServiceLocator.getInstance().getLocationClient().stop();
        // A null argument is passed to stopUpdatingMicroLocation; what it stands for is decided by
        // BCMicroLocationManager.
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);

        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();
        nativeStopRunning();
    }

    private native void nativeStartRunning();
    private native void nativeStopRunning();

    /**
     * Returns without starting, and clears the starting flag, unless the Configurator is
     * configured and has a token, or is configured and does not use the API. Every component is
     * given mLocalStorageManager before the beacon command queue starts; isRunning turns true only
     * after nativeStartRunning, so the service does not count as running while startup is still
     * underway.
     */
    private void startRunning(){
        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "startRunning");

        final Configurator configurator = ServiceLocator.getInstance().getSettings();
        if ((StringUtils.isBlank(configurator.getApiKey()) && configurator.useApi()) || !configurator.getConfigured()) {
            setIsStartingToPurr(false);
            return;
        }

        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "configured and token stored.");
        ServiceLocator.getInstance().getLocationClient().start(getServiceContext());
        ServiceLocator.getInstance().getLocationProcessor().startProcessingOperationQueues();
        ServiceLocator.getInstance().getAnalytics().setListener(mLocalStorageManager).start();
        ServiceLocator.getInstance().getNotifier().setStorage(mLocalStorageManager);
        BCEventManager.getInstance().with(mLocalStorageManager);

        ServiceLocator.getInstance().getRequestManager().setStorage(mLocalStorageManager);
        ServiceLocator.getInstance().getDeviceInfo().setStorage(mLocalStorageManager);
        // setCacheStore returns the BeaconManagerInternal used for the rest of startup.
        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler().setCacheStore(mLocalStorageManager);
        beaconManager.startCommandQueue();

        if (getBLEScanner() != null) {
            getBLEScanner().startScanner();
        }

        beaconManager.startDiscoveringBeacons();
        if (configurator.monitorValteNorRegionOnStartup()) {
            beaconManager.startMonitoringNamespace();
        }

        if (configurator.monitorAllRegionsOnStartup()) {
            beaconManager.enableCaching();
        }

        nativeStartRunning();
        setIsRunning(true);

        setIsStartingToPurr(false);
    }

    static void setIsVerifyingApp(boolean verifyingApp){
        synchronized (mIsVerifyingApp) {
            mIsVerifyingApp = verifyingApp;
        }
    }

    static void setIsStartingToPurr(boolean startingToPurr){
        synchronized (mIsStartingToPurr) {
            mIsStartingToPurr = startingToPurr;
        }
    }

    /**
     * Single-flight: a call made while verification is in progress returns at once. The
     * invalid-token flag is reset before each attempt. On failure the service stops only when the
     * status is NOT_VERIFIED or INVALID, so any other status keeps it running; on success runSDK
     * is called.
     */
    private void verifyApp() {
        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "app verifying. ");

        if (isVerifyingApp()) {
            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "app is verifying");
            return;
        }

        setIsVerifyingApp(true);

        setAppTokenInvalid(false);

        final Configurator configurator = ServiceLocator.getInstance().getSettings();

        if(configurator.useApi()) {
            configurator.verifyApp(configurator.getApiKey(), new BCAccountManagerCallback() {
                @Override
                public void onDidFailWithError(BCError error) {
                    BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "app verified failure: %s", error.toString());

                    setIsVerifyingApp(false);

                    if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED ||
                            ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {

                        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "app verified failure. %s", ValteNorSDK.getAppTokenVerificationStatus());

                        stopRunning();
                        String errMsg = "onDidFailWithError 538";
                        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), errMsg);

                        setIsStartingToPurr(false);
                    }
                }

                @Override
                public void onDidVerifyApp(BCApp app) {
                    BCLog.Log.d("ValteNorSDKService", "app verified.");

                    setIsVerifyingApp(false);

                    BCLog.Log.d("ValteNorSDKService", "BCAccountManagerCallback runSDK");
                    runSDK();
                }

                @Override
                public void onDidLogInPerson(BCPerson person) {
                }

                @Override
                public void onDidLogOff() {
                }
            });
        }
    }

    /**
     * Rebuilds each notification recorded in preferences, adds it to the manager's scheduled list
     * unless an equal one is already there, then cancels everything and schedules the whole list
     * again. A non-numeric ID or icon value (NumberFormatException) or an unknown proximity name
     * (IllegalArgumentException) escapes this method and aborts runSDK.
     */
    private void retrieveLocalNotifications()
    {
        BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "retrieveLocalNotifications");

        List<BCLocalNotification> scheduledLocalNotifications = BCLocalNotificationManager.getInstance().getScheduledLocalNotifications();

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // With no stored set the loop is skipped, and only the cancel and reschedule of the
        // manager's current list happen.
        Set<String> appLocalNotifications = sharedPreferences.getStringSet(ValteNorSDK_SERVICE_LOCAL_NOTIFICATIONS_SET, new HashSet<String>());

        Iterator<String> iter = appLocalNotifications.iterator();
        while (iter.hasNext())
        {
            //Get the local notification ID for id matching
            String localNotificationIDString = iter.next();
            BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(localNotificationIDString));

            //Get the Fire In Site ID and Name
            String localNotificationFireInSiteID = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteID", localNotificationIDString), "");
            String localNotificationFireInSiteName = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteName", localNotificationIDString), "");

            // A site is attached only when an ID or a name was stored; a field that is blank is
            // left unset.
            if (!StringUtils.isBlank(localNotificationFireInSiteID) || !StringUtils.isBlank(localNotificationFireInSiteName))
            {
                BCSiteInternal fireInSite = (BCSiteInternal)localNotification.getFireInSite();

                if (fireInSite == null)
                {
                    fireInSite = new BCSiteInternal();
                }

                if (!StringUtils.isBlank(localNotificationFireInSiteID))
                {
                    fireInSite.setSiteID(localNotificationFireInSiteID);
                }
                if (!StringUtils.isBlank(localNotificationFireInSiteName))
                {
                    fireInSite.setName(localNotificationFireInSiteName);
                }

                localNotification.setFireInSite(fireInSite);
            }

            //Get the Fire After
            long fireAfterEpochMillis = sharedPreferences.getLong(String.format(Locale.US, "BCLocalNotification_%s_FireAfter", localNotificationIDString), 0);
            // A stored value of 0, which is also the default when the key is missing, means no
            // fire-after time.
            if (fireAfterEpochMillis > 0)
            {
                localNotification.setFireAfter(new Date(fireAfterEpochMillis));
            }

            //Get the FireInCategories Set and convert to List<BCCategory>
            Set<String> localNotificationFireInCategoryNamesSet = sharedPreferences.getStringSet(String.format(Locale.US, "BCLocalNotification_%s_FireInCategories", localNotificationIDString), new HashSet<String>());

            Iterator<String> localNotificationFireInCategoryIterator = localNotificationFireInCategoryNamesSet.iterator();

            List<BCCategory> localNotificationFireInCategoriesList = new ArrayList<>();
            while (localNotificationFireInCategoryIterator.hasNext())
            {
                BCCategory localNotificationFireInCategory = new BCCategory();

                String localNotificationFireInCategoryName = localNotificationFireInCategoryIterator.next();
                localNotificationFireInCategory.setName(localNotificationFireInCategoryName);

                localNotificationFireInCategoriesList.add(localNotificationFireInCategory);
            }

            if (localNotificationFireInCategoriesList.size() > 0)
            {
                localNotification.setFireInCategories(localNotificationFireInCategoriesList);
            }

            //Get Fire In Proximity
            String localNotificationFireInProximityString = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_FireInProximity", localNotificationIDString), "");

            if (!StringUtils.isBlank(localNotificationFireInProximityString))
            {
                localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(localNotificationFireInProximityString));
            }

            //Get Alert Content Title
            String localNotificationAlertContentTitle = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentTitle", localNotificationIDString), "");

            if (!StringUtils.isBlank(localNotificationAlertContentTitle))
            {
                localNotification.setAlertContentTitle(localNotificationAlertContentTitle);
            }

            //Get Alert Content Text
            String localNotificationAlertContentText = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentText", localNotificationIDString), "");

            if (!StringUtils.isBlank(localNotificationAlertContentText))
            {
                localNotification.setAlertContentText(localNotificationAlertContentText);
            }

            //Get Small Alert Icon (Integer value of the resource ID)
            String localNotificationAlertSmallIconString = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_AlertSmallIcon", localNotificationIDString), "");

            if (!StringUtils.isBlank(localNotificationAlertSmallIconString))
            {
                localNotification.setAlertSmallIcon(Integer.parseInt(localNotificationAlertSmallIconString));
            }

            //Get Alert Sound (String value of the Uri)
            String localNotificationAlertSoundString = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_AlertSound", localNotificationIDString), "");

            if (!StringUtils.isBlank(localNotificationAlertSoundString))
            {
                localNotification.setAlertSound(Uri.parse(localNotificationAlertSoundString));
            }

            //Get the Content Intent's Class Name, instantiate and set on the Local Notification
            String contentIntentClassName = sharedPreferences.getString(String.format(Locale.US, "BCLocalNotification_%s_ContentIntentClassName", localNotificationIDString), "");

            if(!StringUtils.isBlank(contentIntentClassName))
            {
                try
                {
                    Intent contentIntent = new Intent(getServiceContext(), Class.forName(contentIntentClassName));
                    localNotification.setContentIntent(contentIntent);
                }
                catch (Exception e)
                {
                    // A class that cannot be loaded is only logged; the notification is still
                    // scheduled, without a content intent.
                    BCLog.Log.e(ValteNorSDKService.class.getSimpleName(), e.toString());
                }
            }

            //Only add to the Local Notifications Manager's list of Scheduled Local Notifications if it isn't already in there
            if (!scheduledLocalNotifications.contains(localNotification))
            {
                scheduledLocalNotifications.add(localNotification);
            }

            BCLog.Log.d(ValteNorSDKService.class.getSimpleName(), "retrieved localNotification %s", localNotificationIDString);
        }

        // Cancelling first means each notification is scheduled exactly once, including those the
        // manager already had.
        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

        for (BCLocalNotification localNotification : scheduledLocalNotifications)
        {
            BCLocalNotificationManager.getInstance().scheduleLocalNotification(localNotification, false);
        }
    }

    /**
     * One static callback is shared by whichever scanner is created. Bluetooth switched on starts
     * ranging and switched off stops it; each scan's start and stop open and close its ranging
     * session.
     */
    private static final BLEScannerCallback mValteNorBLEScannerCallback =
            new BLEScannerCallback() {
                @Override
                public void onBluetoothEnabled() {
                    ServiceLocator.getInstance().getHandler().startRanging();
                }

                // Service data is tried first. If there is none, or it parses to null, the
                // manufacturer data goes through nativeMagic, and a record that neither recognizes
                // is dropped. The address passed on is the record's UUID string; the display name
                // fills in the local name only when parsing did not provide one.
                @Override
                public void onScanRecord(ScanRecord scanRecord) {
                    Map scannedBeaconData = null;

                    if (scanRecord.getServiceData() != null && scanRecord.getServiceData().size() > 0) {
                        scannedBeaconData = ScanDataParser.parseServiceData(scanRecord.getServiceData());
                    }

                    if (scannedBeaconData == null) {
                        byte[] mr = scanRecord.getManufacturerData();
                        if (mr != null && mr.length > 0)
                            scannedBeaconData = (Map) nativeMagic(mr, ServiceLocator.getInstance().getBeaconRegionManager().getProximityUUIDArray());
                    }

                    if (scannedBeaconData != null) {
                        int RSSI = scanRecord.getRssi();
                        String address = scanRecord.getUuid().toString();

                        if (!scannedBeaconData.containsKey("BC_AD_DATA_LOCAL_NAME_KEY")) {
                            scannedBeaconData.put("BC_AD_DATA_LOCAL_NAME_KEY", scanRecord.getDisplayName());
                        }

                        ServiceLocator.getInstance().getHandler().onDeviceScanned(scanRecord.getDevice(), scannedBeaconData, RSSI, address);
                    }
                }

                @Override
                public void onScanStarted(String scanId, long timestamp) {
                    // Start and stop share a scanId, so the handler can match each beacon timer to
                    // its own scan.
                    ServiceLocator.getInstance().getHandler().startBeaconTimer(scanId, timestamp);
                }

                @Override
                public void onBluetoothDisabled() {
                    ServiceLocator.getInstance().getHandler().stopRanging();
                }

                @Override
                public void onScanStopped(String scanId, long timestamp) {
                    ServiceLocator.getInstance().getHandler().stopBeaconTimer(scanId, timestamp);
                }
            };
}

package com.valtenor.sdk;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * ValteNorSDK is the main entry point into the ValteNor SDK. You call methods on this class to
 * set the app token and start/stop the {@link ValteNorSDKService}.
 */
public class ValteNorSDK {

    /**
     * Keys for the map passed to setOptions, which merges them into the current settings rather
     * than replacing them.
     */
    public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";
    public static final String BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE = "BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE";
    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_BEACONMANAGER_CALLBACK_CLASS = "BC_OPTION_BEACONMANAGER_CALLBACK_CLASS";
    public static final String BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";
    public static final String BC_OPTION_USE_API = "BC_OPTION_USE_API";
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";
    public static final String BC_OPTION_SDK_LITE = "BC_OPTION_SDK_LITE";
    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";
    public static final String BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY";
    public static final String BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";

    /**
     * Intent extra keys. Each value is distinct, so one intent can carry several of these extras
     * without collisions.
     */
    public static final String EXTRA_EVENT = "ValteNorSDK_EVENT";
    public static final String EXTRA_EVENTS = "ValteNorSDK_EVENTS";

    public static final String EXTRA_SITE = "ValteNorSDK_SITE";
    public static final String EXTRA_SITES = "ValteNorSDK_SITES";
    public static final String EXTRA_TEAM = "ValteNorSDK_TEAM";
    public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";
    public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";
    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";
    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    public static final String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";
    public static final String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";
    public static final String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";
    public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";
    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";
    public static final String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";
    public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";
    public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";
    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";
    public static final String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";
    public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";
    public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";
    public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";
    public static final String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";
    public static final String EXTRA_BEACON_VISIT = "ValteNorSDK_BEACON_VISIT";
    public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";
    public static final String EXTRA_APPS = "ValteNorSDK_APPS";
    public static final String EXTRA_APP = "ValteNorSDK_APP";
    public static final String EXTRA_PACK = "ValteNorSDK_PACK";
    public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";
    public static final String EXTRA_USERNAME = "ValteNorSDK_USERNAME";
    public static final String EXTRA_PASSWORD = "ValteNorSDK_PASSWORD";

    public static final String EXTRA_START_PURRING = "ValteNorSDK_START_PURRING";

    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";

    public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";
    public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";
    public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";
    public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";
    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";
    public static final String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";

    public static final String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";
    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";
    public static final String EXTRA_STATUS = "ValteNorSDK_STATUS";

    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";

    public static final String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";
    public static final String EXTRA_MARKERS = "ValteNorSDK_MARKERS";
    public static final String BC_SDK_VERSION = BuildConfig.BC_SDK_VERSION;
    public static final String BC_SDK_GITHASH = BuildConfig.BC_SDK_GITHASH;
    public static final boolean DBG = false;
    public static final boolean DBG_LOG_TO_FILE = false;
    /**
     * Carries the app token to ValteNorSDKService. It is only added when the token is non-empty.
     */
    public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";
    public static final String EXTRA_UUID = "ValteNorSDK_UUID";
    public static final String EXTRA_FIRMWARE_HEX_BYTES_ARRAY = "ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY";
    public static final String EXTRA_FIRMWARE_HEADER_LEN = "ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN";
    public static final String EXTRA_BEACON_SETTINGS_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY";
    public static final String EXTRA_BEACON_MILK_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY";
    public static final String EXTRA_BEACON_FIRMWARE = "ValteNorSDK_BEACON_FIRMWARE";
    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";

    /**
     * Weak so this static field does not keep the application context alive. Readers must handle
     * null, both before purring starts and after the context is collected.
     */
    private static WeakReference mWeakApplicationContext;

    /**
     * Resolved by getAppTokenVerificationStatus. INVALID takes precedence over every other state.
     */
    public enum BCAppTokenVerificationStatus {
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID,
    }

    /**
     * Derived on demand by getStatus from configuration, service state, token status and device
     * capabilities. It is not stored.
     */
    public enum BCStatus {
        BC_STATUS_NEVER_PURRED,
        BC_STATUS_STARTING_TO_PURR,
        BC_STATUS_PURRING,
        BC_STATUS_PURRING_WITH_ERRORS,
        BC_STATUS_STOPPED_PURRING
    }

    /**
     * Returns a {@link BCSite} that is initialized with the required default settings.
     *
     * @return A {@link BCSite}
     */
    public static BCSite createEmptySite() {
        return new BCSiteInternal();
    }

    /**
     * Returns an {@link BCApp} that is initialized with the required default settings.
     *
     * @return An {@link BCApp}
     */
    public static BCApp createEmptyApp() {
        return new BCAppInternal();
    }

    /**
     * Returns an {@link BCBeacon} that is initialized with the required default settings.
     *
     * @return An {@link BCBeacon}
     */
    public static BCBeacon createEmptyBeacon() {
        return new BCBeaconInternal();
    }

    /**
     * Informs the ValteNorSDKService that the application has entered the background.
     */
    public static void didEnterBackground() {
        ValteNorSDKService.didEnterBackground();
        BCLog.Log.medium("ValteNorSDK", "didEnterBackground");
    }

    /**
     * Informs the ValteNorSDKService that the application has entered the foreground.
     */
    public static void didEnterForeground() {
        ValteNorSDKService.didEnterForeground();
        BCLog.Log.medium("ValteNorSDK", "didEnterForeground");
    }

    /**
     * Starts the ValteNorSDKService without an app token.
     *
     * @param context can be anything; service will use the application context
     */
    public static void startPurring(@NonNull final Context context) {
        startPurringWithAppToken(context, null);
    }

    /**
     * Starts the ValteNorSDKService with the given app token.
     *
     * @param context  can be anything; service will use the application context
     * @param appToken your app token
     */
    public static void startPurringWithAppToken(@NonNull final Context context, @Nullable final String appToken) {
        // Only the application context is stored and used, so whatever context the caller passes
        // is not retained.
        Context applicationContext = context.getApplicationContext();
        mWeakApplicationContext = new WeakReference(applicationContext);

        BCLog.Log.less("ValteNorSDK", "startPurringWithAppToken hasToken=%s", !TextUtils.isEmpty(appToken));

        // Stays false below API 26, so older devices always start the service directly.
        boolean calledFromJob = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            // An empty or null token adds no extra, so the service receives no token instead of an
            // empty one.
            if (!TextUtils.isEmpty(appToken)) {
                intent.putExtra(ValteNorSDK.EXTRA_APP_TOKEN, appToken);
            }

            // Job id 25923 must match the id cancelled in stopPurring, or the queued work would
            // outlive stopPurring.
            JobIntentService.enqueueWork(applicationContext, ValteNorSDKService.class, 25923, intent);

            // The stack is searched for JobService.onStartJob to detect whether this call runs
            // inside a scheduled job.
            for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                if ("JobService.java".equalsIgnoreCase(ste.getFileName()) &&
                        "onStartJob".equalsIgnoreCase(ste.getMethodName())) {
                    calledFromJob = true;
                    break;
                }
            }
        }

        // Outside a job the service is always started directly, in addition to the enqueued work
        // on API 26+.
        boolean startService = true;

        if (calledFromJob) {
            // inside a job, the service is only started directly while one of the app's activities is on top
            boolean running = false;

            ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 10 running tasks are checked. Tasks whose topActivity is null are
            // skipped.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo ti : taskInfo) {
                ComponentName componentName = ti.topActivity;
                if (componentName != null && componentName.getPackageName().equalsIgnoreCase(applicationContext.getPackageName())) {
                    running = true;
                    break;
                }
            }

            startService = running;
        }

        if (startService) {
            Intent serviceStartIntent = new Intent(applicationContext, ValteNorSDKService.class);
            if (!TextUtils.isEmpty(appToken)) {
                serviceStartIntent.putExtra(ValteNorSDK.EXTRA_APP_TOKEN, appToken);
            }
            applicationContext.startService(serviceStartIntent);
        }
    }

    /**
     * Stop the ValteNorSDKService from purring.
     */
    public static void stopPurring() {
        // Falls back to the service's own context when the weak reference was never set or has
        // been collected.
        Context applicationContext = mWeakApplicationContext != null ? (Context) mWeakApplicationContext.get() : null;
        if (applicationContext == null) {
            applicationContext = ValteNorSDKService.getServiceContext();
        }

        // With no context from either source, nothing can be stopped or cancelled, but the
        // stopping flag below is still set.
        if (applicationContext != null) {
            // step 1: clear the credentials
            ValteNorSDKService.clearCredentials();

            // step 2: stop the service
            applicationContext.stopService(new Intent(applicationContext, ValteNorSDKService.class));
            BCLog.Log.less("ValteNorSDK", "stopPurring");

            // Cancels the work enqueued by startPurringWithAppToken, using the same job id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(25923);
            }
        }
        // Set unconditionally, even when no context was found and the service was not stopped.
        ValteNorSDKService.setStoppingPurring(true);
    }

    /**
     * Retrieve the application context stored when purring was started.
     *
     * @return Context, or null if none is available
     */
    public static Context getApplicationContext() {
        // Null before startPurring has run, or once the weak reference has been cleared.
        return mWeakApplicationContext != null ? (Context) mWeakApplicationContext.get() : null;
    }

    /**
     * Encrypt a string using the Android keystore.
     *
     * @param context   Android context
     * @param text      Text to encrypt
     * @param tokenName Name of token
     * @return The encrypted string
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String encryptString(Context context, String text, String tokenName) {
        return AndroidKeyStoreUtils.encryptString(context, text, tokenName);
    }

    /**
     * Decrypt a string using the Android keystore.
     *
     * @param context      Android context
     * @param textBase64   Encrypted text to decrypt
     * @param tokenNameStr Name of token
     * @return Decrypted plain text
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String decryptString(Context context, String textBase64, String tokenNameStr) {
        return AndroidKeyStoreUtils.decryptString(context, textBase64, tokenNameStr);
    }

    /**
     * Test if the Android context has access to the internet.
     *
     * @param context Android context
     * @return true if the device has access to the internet, false otherwise
     */
    public static boolean isNetworkReachable(Context context) {
        boolean val = false;
        // A null context reports unreachable instead of throwing.
        if (null != context) {
            val = NetworkUtils.isConnected(context);
        }
        BCLog.Log.more("ValteNorSDK", "isNetworkReachable? %s", val);
        return val;
    }

    /**
     * Test if location services are enabled on the device.
     *
     * @param context Android context
     * @return true if the Location is authorized, false otherwise
     */
    public static boolean isLocationAuthorized(Context context) {
        boolean val = false;

        if (context != null) {
            try {
                // Before API 19 the check is whether any provider is allowed. From API 19 on, any
                // LOCATION_MODE other than OFF counts as authorized.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    val = !TextUtils.isEmpty(locationProviders);
                } else {
                    int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                    val = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
                }
            } catch (Exception e) {
                // A missing setting or any other failure reports location as not authorized.
                val = false;
            }
        }

        BCLog.Log.more("ValteNorSDK", "isLocationAuthorized? %s", val);

        return val;
    }

    /**
     * Test if the device's Bluetooth adapter is enabled.
     *
     * @return true if the device's Bluetooth adapter is enabled
     */
    public static boolean isBluetoothEnabled() {
        boolean val = false;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without a Bluetooth adapter report disabled.
        if (mBluetoothAdapter != null) {
            val = mBluetoothAdapter.isEnabled();
        }

        BCLog.Log.more("ValteNorSDK", "isBluetoothEnabled? %s", val);
        return val;
    }

    /**
     * Retrieves the appToken verification status
     *
     * @return app token verification status
     */
    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {

        // Checked first so an invalid token is reported even when a key is present and a status
        // was cached.
        if (ValteNorSDKService.isAppTokenInvalid()) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
        }

        Configurator configurator = ServiceLocator.getInstance().getSettings();

        // NOT_PROVIDED applies only when the API is in use. Without the API, a blank key falls
        // through to the account manager's status.
        if (configurator.useApi() && StringUtils.isBlank(configurator.getApiKey())) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
        }

        // No status recorded yet means the token has not been checked, so NOT_VERIFIED is
        // returned.
        if (ServiceLocator.getInstance().getAccountManager().getAppTokenStatus() == null) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
        } else {
            return ServiceLocator.getInstance().getAccountManager().getAppTokenStatus();
        }
    }

    /**
     * Sets the app token. If a different app token was set before, running tasks are stopped
     * and the cached app is cleared.
     *
     * @param appToken the app token
     */
    public static void setAppToken(String appToken) {

        Configurator config = ServiceLocator.getInstance().getSettings();

        // The token is decrypted before the comparison below, so the stored key and the new token
        // are compared in the same form.
        if (config.encryptedToken()) {
            appToken = SecurityUtils.decryptString(appToken);
        }

        // Tasks and caches are reset only when a non-blank key was already set and differs.
        // Setting the first key, or the same key again, keeps them. A null token counts as
        // different.
        if (!StringUtils.isBlank(config.getApiKey())
                && !config.getApiKey().equals(appToken)) {
            ServiceLocator.getInstance().getLocationProcessor().stopProcessingOperationQueues();
            ServiceLocator.getInstance().getAccountManager().clearCachedApp();
            ServiceLocator.getInstance().getRequestManager().clearCache();
        }
        config.setApiKey(appToken);
    }

    public static String getDeviceIdentifier(Context context) {
        return ServiceLocator.getInstance().getScanner().getDeviceUuid(context);
    }

    /**
     * Allows a custom identifier to be set for this device.
     *
     * @param context              Android context
     * @param hardwareDeviceNumber the device identifier to use
     */
    public static void setDeviceIdentifier(Context context, String hardwareDeviceNumber) {
        ServiceLocator.getInstance().getScanner().setDeviceIdentifier(context, hardwareDeviceNumber);
    }

    public static String getInstallationIdentifier(Context context) {
        return ServiceLocator.getInstance().getScanner().getInstallationIdentifier(context);
    }

    /**
     * Retrieves the verified BCApp
     *
     * @return BCApp
     */
    public static BCApp getCurrentApp() {
        return ServiceLocator
                .getInstance()
                .getAccountManager()
                .getVerifiedApp();
    }

    /**
     * Provide Options for the SDK.
     *
     * @param options A map of all the options to set
     */
    public static void setOptions(Map options) {
        ServiceLocator.getInstance()
                .getSettings()
                .mergeOptions(options);
    }

    /**
     * Sets the access credentials.
     *
     * @param pluginKey    the user name
     * @param pluginSecret the password
     */
    public static void setCredentialsWithUserName(String pluginKey, String pluginSecret) {

        Configurator config = ServiceLocator.getInstance().getSettings();

        // Tasks stop only when both the key and the secret were set and both differ. Changing just
        // one of them leaves tasks running.
        if (!StringUtils.isBlank(config.getAccessKey())
                && !config.getAccessKey().equals(pluginKey)
                && !StringUtils.isBlank(config.getSecretKey())
                && !config.getSecretKey().equals(pluginSecret)) {
            ServiceLocator.getInstance().getLocationProcessor().stopProcessingOperationQueues();
        }
        config.setAccessCredentials(pluginKey, pluginSecret);
    }

    /**
     * Retrieves current SDK status.
     *
     * @return {@link BCStatus}
     */
    public static BCStatus getStatus() {
        // When configured, states are tested in order: starting, stopped with an invalid token,
        // fully purring, then purring with errors.
        if (ServiceLocator.getInstance().getSettings().getConfigured()) {
            BCAppTokenVerificationStatus tokenVerificationStatus = getAppTokenVerificationStatus();
            if (ValteNorSDKService.isStartingToPurr()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            } else if (!ValteNorSDKService.isRunning() && tokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
                return BCStatus.BC_STATUS_STOPPED_PURRING;
            } else if ((tokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED || tokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED) &&
                    ValteNorSDK.isNetworkReachable(ValteNorSDKService.getServiceContext()) &&
                    ValteNorSDK.isLocationAuthorized(ValteNorSDKService.getServiceContext()) &&
                    ValteNorSDK.isBluetoothEnabled()) {
                return BCStatus.BC_STATUS_PURRING;
            } else {
                return BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
            }
        } else {
            if (ValteNorSDKService.isStartingToPurr()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            } else if (!ValteNorSDKService.isRunning()) {
                return BCStatus.BC_STATUS_STOPPED_PURRING;
            }

            return BCStatus.BC_STATUS_NEVER_PURRED;
        }
    }

    public static void onBLEScanResult(BluetoothDevice bluetoothDevice, String address, int rssi, String scanRecord) {
        Context applicationContext = ValteNorSDKService.getServiceContext();
        // Scan results are dropped until the service has a context.
        if (applicationContext == null) {
            return;
        }

        // The scan record arrives as a hex string and is converted to raw bytes before dispatch.
        ValteNorSDKService.dispatchScanResult(bluetoothDevice, address, rssi, HexUtils.hexToBytes(scanRecord));
    }
}

/*
 * Holds the SDK's options as string values in a concurrent map, seeded with defaults in the
 * constructor, plus the API, access and secret keys guarded by one lock. Options change through
 * mergeOptions, which applies lite mode, or through updateOptions, which also writes them to the
 * package's shared preferences and re-applies visit tracking; both then notify weakly held
 * ConfigListeners. configureSdk pushes stored credentials to the locator's ApiSessionConfig, asks
 * the ServiceLocator for its services, initializes notifier, device info and region manager,
 * notifies listeners and only then marks the SDK configured. Typed getters parse the option
 * strings on every call and fall back to fixed defaults.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

class Configurator
{
    private static String TAG = "BCConfigurator";
    /**
     * Preference key whose presence hasSyncedBefore checks; its stored value is never read here.
     */
    private static String PREF_REMOTE_CONFIG_SYNCED_AT_KEY = "PREF_REMOTE_CONFIG_SYNCED_AT";
    private static String PREF_REMOTE_CONFIG_LAST_ATTEMPT_AT_KEY = "PREF_REMOTE_CONFIG_LAST_ATTEMPT_AT";

    /**
     * Options written by saveOptions and read back by restoreSavedOptions. Options that getters
     * read but that are absent here, such as BC_OPTION_LOCAL_TOKEN, BC_OPTION_POST_ON_VISIT_BEGINS
     * and BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS, are never persisted by this
     * class.
     */
    private static String[] PERSISTED_OPTION_KEYS =
    { "BC_OPTION_USE_STAGE_API",
            "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED",
            "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP",
            "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP",
            "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "BC_OPTION_USE_LOCAL_STORAGE",
            "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE",
            "BC_OPTION_DISCOVER_BEACONS_NEARBY",
            "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_RSSI_SMOOTHING",
            "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES", "BC_OPTION_API_BASE_URL",
            "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION",
            "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_API", "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY", "BC_OPTION_SDK_LITE",
            "BC_OPTION_ENCRYPTED_TOKEN", "BC_OPTION_SCAN_TIME",
            "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "BC_OPTION_SCANNER_FALLBACK",
            "BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS",
            "BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "BC_OPTION_USE_SCAN_FILTERS", "BC_OPTION_BEACONMANAGER_CALLBACK_CLASS" };

    /**
     * Used as a set of listeners: the keys are the listeners and the values are ignored. Weak keys
     * let a listener drop out once nothing else references it, so callers must keep their own
     * reference. Every access synchronizes on this map because WeakHashMap is not thread-safe.
     */
    private WeakHashMap listeners = new WeakHashMap();
    /**
     * The configured flag and the three credentials are read and written only under stateLock; the
     * keys start as empty strings, not null.
     */
    private Boolean configured = false;
    private String apiKey = "";
    private String accessKey = "";
    private String secretKey = "";
    private final Object stateLock = new Object();
    /**
     * Maps option name to string value. ConcurrentHashMap lets getters read without locking while
     * merges run, but it rejects null keys and values, so a merged map containing a null throws.
     * Entries are only added or overwritten here, never removed.
     */
    private Map options = new ConcurrentHashMap<String, String>();

    /**
     * Seeds defaults for some options only. Keys not set here, such as BC_OPTION_SDK_LITE or
     * BC_OPTION_SCAN_TIME, start absent, and each getter supplies its own fallback. The remote
     * configuration expiry is 259,200,000 ms (three days) and the refresh interval is 86,400,000
     * ms (one day).
     */
    public Configurator() {
        options.put("BC_OPTION_USE_STAGE_API", "false");
        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
        options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
        options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
        options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "true");
        options.put("BC_OPTION_USE_LOCAL_STORAGE", "true");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "false");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE", "false");
        options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", "true");
        options.put("BC_OPTION_USE_API", "true");
        options.put("BC_OPTION_USE_RSSI_SMOOTHING", "true");
        options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        options.put("BC_OPTION_API_BASE_URL", "");
        options.put("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY", "true");
        options.put("BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(259200000L));
        options.put("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(86400000L));
    }

    // Lite mode: switch off the API, storage and tracking features.
    private void disableFeatures() {
        options.put("BC_OPTION_USE_API", "false");

        options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "false");
        options.put("BC_OPTION_USE_LOCAL_STORAGE", "false");

        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "false");
        options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "false");

        options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", "false");
    }

    /**
     * Hands the current credentials to the locator's ApiSessionConfig: all three keys when access
     * and secret are both non-blank, otherwise the API key alone. Nothing is sent when the API key
     * is blank or when the locator's settings object reports the API as off.
     */
    private void pushRemoteConfig() {
        if (!ServiceLocator.getInstance().getSettings().useApi()) {
            return;
        }

        ApiSessionConfig config = ServiceLocator.getInstance().getConfiguredTask();
        if (!StringUtils.isBlank(getApiKey())) {
            if (!StringUtils.isBlank(getAccessKey()) && !StringUtils.isBlank(getSecretKey())) {
                config.configure(getApiKey(), getAccessKey(), getSecretKey());
            }
            else {
                config.setCredentials(getApiKey());
            }
        }
    }

    /**
     * Copies the current visit-tracking option to the notifier; configureSdk and updateOptions
     * call this, but mergeOptions does not.
     */
    private void applyVisitTracking() {
        ServiceLocator.getInstance().getNotifier().setVisitTrackingEnabled(isVisitTrackingEnabled());
    }

    /**
     * Has no guard, so each call to configureSdk repeats these registrations and initializations.
     */
    private void registerCallbacks() {
        BCEventManager.getInstance().registerValteNorSDKServiceCallback();
        BCEventManager.getInstance().registerValteNorSDKCallback();

        ServiceLocator.getInstance().getNotifier().initialize();

        ServiceLocator.getInstance().getDeviceInfo().initialize();

        ServiceLocator.getInstance().getBeaconRegionManager().initialize();
    }

    /**
     * Calls onOptionsChanged on each listener still held, on the calling thread and while holding
     * the listeners lock, so a slow listener delays any thread trying to add a listener.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            Set keys = listeners.keySet();
            Iterator it = keys.iterator();

            while (it.hasNext()) {
                ConfigListener listener = (ConfigListener) it.next();
                if (listener != null) {
                    listener.onOptionsChanged();
                }
            }
        }
    }

    private void setConfigured(boolean conf) {
        synchronized (stateLock) {
            configured = conf;
        }
    }

    private void setAccessKey(String v) {
        synchronized (stateLock) {
            accessKey = v;
        }
    }

    private void setSecretKey(String v) {
        synchronized (stateLock) {
            secretKey = v;
        }
    }

    /**
     * Boolean options use Boolean.parseBoolean: only "true" in any letter case gives true, so
     * "yes" or "1" read as false, and a missing key also gives false.
     */
    public boolean useApi() {
        if (options.containsKey("BC_OPTION_USE_API")) {
            return Boolean.parseBoolean((String) options.get("BC_OPTION_USE_API"));
        }

        return false;
    }

    public boolean useScanFilters() {
        if (options.containsKey("BC_OPTION_USE_SCAN_FILTERS")) {
            return Boolean.parseBoolean((String) options.get("BC_OPTION_USE_SCAN_FILTERS"));
        }

        return false;
    }

    /**
     * mergeOptions reads this after each merge to decide whether lite mode overrides the merged
     * values.
     */
    public boolean sdkLite() {
        if (options.containsKey("BC_OPTION_SDK_LITE")) {
            return Boolean.parseBoolean((String) options.get("BC_OPTION_SDK_LITE"));
        }

        return false;
    }

    /**
     * BC_OPTION_LOCAL_TOKEN has no constructor default and is not persisted, so this is false
     * unless the option is merged in during the current instance's life.
     */
    public boolean localTokenEnabled() {
        if (options.containsKey("BC_OPTION_LOCAL_TOKEN")) {
            return Boolean.parseBoolean((String) options.get("BC_OPTION_LOCAL_TOKEN"));
        }

        return false;
    }

    /**
     * Becomes true only at the end of configureSdk; setAccessCredentials uses it to decide whether
     * to push credentials immediately.
     */
    public Boolean getConfigured() {
        synchronized (stateLock) {
            return configured;
        }
    }

    /**
     * Order matters: credentials reach the session config before any service is requested, and
     * configured is set last, so a reader on this path sees true only after listeners have been
     * notified.
     */
    public void configureSdk() {
        BCLog.Log.d(TAG, "configureValteNorSDK");
        pushRemoteConfig();

        // The results are discarded, so these calls matter only for what the locator does when
        // each service is requested; they run before the notifier and region manager are
        // initialized below.
        ServiceLocator.getInstance().getLocationClient();
        ServiceLocator.getInstance().getScanner();
        ServiceLocator.getInstance().getHandler();
        ServiceLocator.getInstance().getRequestManager();
        ServiceLocator.getInstance().getAnalytics();
        ServiceLocator.getInstance().getLocationProcessor();

        applyVisitTracking();
        registerCallbacks();
        notifyListeners();

        setConfigured(true);
    }

    /**
     * Reads each persisted option key from the package-named private preferences and returns only
     * those with a non-blank stored value, leaving the live options unchanged. Returns null, not
     * an empty map, when there is no service context; mergeOptions treats both results as a no-op.
     */
    public Map restoreSavedOptions() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return null;
        }

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Map restoredOptions = new HashMap<String, String>();

        for (String option: PERSISTED_OPTION_KEYS) {
            String value = settings.getString(option, "");
            if (!StringUtils.isBlank(value)) {
                restoredOptions.put(option, value);
                BCLog.Log.d(TAG, "restoring %s: %s", option, value);
            }
        }

        return restoredOptions;
    }
    
    /**
     * Returns the custom value only when it parses and is positive: "3" gives 3, while "0", "-2"
     * or "abc" give def, the last after logging the parse error.
     */
    public int getExitMonitorMisses (int def) {
    	if (options.containsKey("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM")) {
    		try {
                int value = Integer.parseInt((String) options.get("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM"));
                if (value > 0) {
                	return value;
                }
            }
            catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
    	}

        return def;
    }

    /**
     * Same rule as getExitMonitorMisses but parsed as a long: "1500" gives 1500, while zero, a
     * negative value or unparsable text gives def.
     */
    public long getScanTime (long def) {
    	if (options.containsKey("BC_OPTION_SCAN_TIME")) {
    		try {
                long value = Long.parseLong((String) options.get("BC_OPTION_SCAN_TIME"));
                if (value > 0) {
                	return value;
                }
            }
            catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
    	}

        return def;
    }
    
    public String getApiKey() {
        synchronized (stateLock) {
            return apiKey;
        }
    }

    /**
     * Writes the persisted options that are present and non-blank, then commits synchronously,
     * blocking the caller until the write completes. A blank value is skipped rather than removed,
     * so an older stored value for that key survives and restoreSavedOptions brings it back. A
     * null context saves nothing.
     */
    public void saveOptions(Context ctx)
    {
        if (ctx == null)
            return;

        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        for (String option : PERSISTED_OPTION_KEYS)
        {
            if (options.containsKey(option))
            {
                String value = (String) options.get(option);
                if (!StringUtils.isBlank(value))
                {
                    editor.putString(option, (String) options.get(option));
                    BCLog.Log.d(TAG, "saving %s:%s", option, options.get(option));
                }
            }
        }

        editor.commit();
    }

    /**
     * Null is ignored. Adding the same listener twice keeps a single entry, because the map keys
     * on the listener itself.
     */
    public void addListener(ConfigListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            listeners.put(listener, Boolean.valueOf(true));
        }
    }

    /**
     * Stores the key, turning null into an empty string, and releases the lock before pushing to
     * the session config. The push is skipped when this instance's API option is off. Unlike
     * pushRemoteConfig, a blank key is still passed on, either alone or with access and secret
     * when both are set.
     */
    public void setApiKey(String key) {
        synchronized (stateLock) {
            if (key == null) {
                key = "";
            }

            apiKey = key;
        }

        if (!useApi()) {
            return;
        }

        ApiSessionConfig config = ServiceLocator.getInstance().getConfiguredTask();
        if (!StringUtils.isBlank(getAccessKey()) && !StringUtils.isBlank(getSecretKey())) {
            config.configure(key, getAccessKey(), getSecretKey());
        }
        else {
            config.setCredentials(key);
        }
    }

    /**
     * Does nothing, and never calls the callback, when no API key is set. Otherwise it asks the
     * account manager to verify using the accessKey argument, not the stored key. It wraps the
     * callback so that a successful verification first starts an app cache sync. A null callback
     * is allowed.
     */
    public void verifyApp(final String accessKey, final BCAccountManagerCallback callback)
    {
        if (StringUtils.isBlank(getApiKey())) {
            return;
        }

        BCLog.Log.d(TAG, "verifyAppWithToken with callback");

        ServiceLocator.getInstance().getAccountManager().verifyAppWithToken(accessKey, new BCAccountManagerCallback() {
            public void onDidVerifyApp(BCApp app) {
                // Checked when the reply arrives, so an option change made between the request and
                // the reply takes effect.
                if (cacheAllBeaconsForApp()) {
                    ServiceLocator.getInstance().getHandler().syncCacheForApp();
                }

                if (callback != null) {
                    callback.onDidVerifyApp(app);
                }
            }

            public void onDidFailWithError(BCError error) {
                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }

            public void onDidLogInPerson(BCPerson person) {
                if (callback != null) {
                    callback.onDidLogInPerson(person);
                }
            }

            public void onDidLogOff() {
                if (callback != null) {
                    callback.onDidLogOff();
                }
            }
        });
    }

    /**
     * Stores both values, even null. They are pushed immediately only when an API key exists and
     * configureSdk has finished; before that, configureSdk's own push picks them up.
     */
    public void setAccessCredentials(String key, String secret) {
        setAccessKey(key);
        setSecretKey(secret);

        if (!StringUtils.isBlank(getApiKey()) && getConfigured()) {
            ServiceLocator.getInstance().getConfiguredTask().configure(getApiKey(), getAccessKey(), getSecretKey());
        }
    }

    /**
     * Overwrites matching options without persisting them and without re-applying visit tracking.
     * When BC_OPTION_SDK_LITE is true after the merge, disableFeatures runs next and overrides
     * merged values for the switched-off features; for example, a merged BC_OPTION_USE_API of
     * "true" ends as "false".
     */
    public void mergeOptions(Map optionsToMerge) {
        if ((optionsToMerge == null) || (optionsToMerge.size() == 0)) {
            return;
        }

        options.putAll(optionsToMerge);
        if (sdkLite()) {
            disableFeatures();
        }

        notifyListeners();
    }
    
    /**
     * Only positive values are returned; zero, a negative value or unparsable text returns def.
     */
    public long getHighFrequencyScanInterval (long def) {
        if (options.containsKey("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY")) {
            try {
                long value = Long.parseLong((String) options.get("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY"));
                if (value > 0) {
                    return value;
                }
            }
            catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }
        
        return def;
    }

    public String getAccessKey() {
        synchronized (stateLock) {
            return accessKey;
        }
    }

    /**
     * Like mergeOptions, but it also saves to preferences and pushes visit tracking to the
     * notifier before listeners run. Lite mode is not re-applied here, so a merged
     * BC_OPTION_USE_API of "true" stays true even when BC_OPTION_SDK_LITE is set.
     */
    public void updateOptions(Map optionsToMerge) {
        if ((optionsToMerge == null) || (optionsToMerge.size() == 0)) {
            return;
        }

        options.putAll(optionsToMerge);
        saveOptions(ValteNorSDKService.getServiceContext());
        applyVisitTracking();

        notifyListeners();
    }

    public String getSecretKey() {
        synchronized (stateLock) {
            return secretKey;
        }
    }

    /**
     * The catch covers a non-String value, whose cast would throw; the result then falls back to
     * false, as for a missing key.
     */
    public boolean useStageApi() {
        try {
            if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_USE_STAGE_API"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    /**
     * Disabled visit tracking forces false. With tracking on, a missing
     * BC_OPTION_POST_ON_VISIT_BEGINS counts as true; that key has no constructor default and is
     * not persisted.
     */
    public boolean isPostOnVisitBegins() {
        if (!isVisitTrackingEnabled()) {
            return false;
        }

        try {
            if (options.containsKey("BC_OPTION_POST_ON_VISIT_BEGINS")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_POST_ON_VISIT_BEGINS"));
            }
        }
        catch (Exception ex) {
        }

        return true;
    }

    /**
     * The constructor sets this key and it is only ever overwritten afterwards, so the false
     * fallback is reached only through the catch.
     */
    public boolean isVisitTrackingEnabled() {
        try {
            if (options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean monitorValteNorRegionOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean monitorAllRegionsOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean crowdSourceBeaconUpdates() {
        try {
            if (options.containsKey("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean useLocalStorage() {
        try {
            if (options.containsKey("BC_OPTION_USE_LOCAL_STORAGE")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_USE_LOCAL_STORAGE"));
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    public boolean cacheAllBeaconsForApp() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP"));
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    public boolean cacheAllBeaconsForSite() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE")) {
                return Boolean.parseBoolean((String) options
                        .get("BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean discoverBeaconsNearby() {
        try {
            if (options.containsKey("BC_OPTION_DISCOVER_BEACONS_NEARBY")) {
                return Boolean.parseBoolean((String) options
                        .get("BC_OPTION_DISCOVER_BEACONS_NEARBY"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean useRssiSmoothing() {
        try {
            if (options.containsKey("BC_OPTION_USE_RSSI_SMOOTHING")) {
                return Boolean.parseBoolean((String) options
                        .get("BC_OPTION_USE_RSSI_SMOOTHING"));
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * Defaults to true on a missing key or a failed cast, unlike most boolean getters here.
     */
    public boolean energySaverScanStrategy() {
        try {
            if (options.containsKey("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY")) {
                return Boolean.parseBoolean((String) options
                        .get("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY"));
            }
        }
        catch (Exception ex) {
        }

        return true;
    }

    public boolean cacheSitesNearbyByLocation() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION")) {
                return Boolean.parseBoolean((String) options
                        .get("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION"));
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * Has no constructor default, so it stays false until a merge supplies "true".
     */
    public boolean encryptedToken() {
        try {
            if (options.containsKey("BC_OPTION_ENCRYPTED_TOKEN")) {
                boolean bValue = Boolean.parseBoolean((String) options
                        .get("BC_OPTION_ENCRYPTED_TOKEN"));
                return bValue;
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public boolean scannerFallback() {
        try {
            if (options.containsKey("BC_OPTION_SCANNER_FALLBACK")) {
                return Boolean.parseBoolean((String) options.get("BC_OPTION_SCANNER_FALLBACK"));
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    /**
     * Defaults to true when unset, and this key has no constructor default.
     */
    public boolean updateAppStateOnSyncResult() {
        try {
            if (options.containsKey("BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS")) {
                return Boolean.parseBoolean((String) options
                        .get("BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS"));
            }
        }
        catch (Exception ex) {
        }

        return true;
    }

    /**
     * Values under 300,000 ms (five minutes) are raised to that floor: "120000" gives 300000,
     * while "7200000" is returned unchanged. A missing key or unparsable text gives 3,600,000 ms
     * (one hour).
     */
    public long getCacheRefreshInterval() {
        if (options.containsKey("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            try {
                long value = Long.parseLong((String) options
                        .get("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
                if (value < 300000L) {
                    value = 300000L;
                }

                return value;
            }
            catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }

        return 3600000L;
    }

    /**
     * Non-positive or unparsable values fall back to 86,400,000 ms, the same as the constructor
     * default; parse errors are logged at debug level, not error level.
     */
    public long getRemoteConfigRefreshInterval() {
        if (options.containsKey("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            try {
                long value = Long.parseLong((String) options
                        .get("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
                if (value > 0L) {
                    return value;
                }

            }
            catch (NumberFormatException e) {
                BCLog.Log.d(TAG, e.toString());
            }
        }

        return 86400000L;
    }

    /**
     * True when the preferences hold a remote configuration sync time; false without a service
     * context.
     */
    public boolean hasSyncedBefore() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return false;
        }

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return settings.contains(PREF_REMOTE_CONFIG_SYNCED_AT_KEY);
    }

    /**
     * Has no constructor default, so without a merged value this returns 60,000 ms; zero or a
     * negative value also gives that.
     */
    public long getMinimumVisitHoldingInterval() {
        if (options.containsKey("BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS")) {
            try {
                long value = Long.parseLong((String) options
                        .get("BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS"));
                if (value > 0L) {
                    return value;
                }
            }
            catch (NumberFormatException e) {
                BCLog.Log.d(TAG, e.toString());
            }
        }

        return 60000L;
    }
    
    /**
     * Returns null when unset, since there is no constructor default.
     */
    public String getBeaconManagerCallbackClass () {
    	return (String)options.get("BC_OPTION_BEACONMANAGER_CALLBACK_CLASS");
    }

    /**
     * Returns the stored string, which starts as the empty string set by the constructor.
     */
    public String getApiBaseUrl() {
        if (options.containsKey("BC_OPTION_API_BASE_URL")) {
            return (String) options
                    .get("BC_OPTION_API_BASE_URL");
        }

        return null;
    }

    /**
     * The stage flag takes precedence over any base URL. Otherwise a blank base URL, such as the
     * constructor's empty default, yields the built-in production address, and any other value is
     * returned as given, with no trailing slash added.
     */
    public String getEffectiveApiUrl() {
        if (useStageApi()) {
            return "http://stage.api.example/";
        }

        String optUrl = getApiBaseUrl();
        if (StringUtils.isBlank(optUrl))
            return "https://api.example";

        return optUrl;
    }

    /**
     * Parsed as an int: "0" or "-3" becomes 1 minute, "abc" logs the error and gives 5, and a
     * missing key also gives 5.
     */
    public long getDeepSleepWakeupMinutes() {
        if (options.containsKey("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES")) {
            try {
                int value = Integer.parseInt((String) options
                        .get("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES"));
                if (value < 1) {
                    value = 1;
                }

                return value;
            }
            catch (NumberFormatException e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }

        return 5L;
    }
}

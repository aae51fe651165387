/*
 * Caches beacon regions in memory, keyed by region identifier, refreshes them from the server only
 * once a stored next-attempt time has passed, and persists both through
 * BCSharedPreferencesManager. requestRegionsIfDue checks shouldRefreshRegions, moves nextAttemptAt
 * five minutes ahead and queues a request. onRegionSyncResult then merges the response, drops
 * stored regions that were not returned unless they are app-managed, and sets the next attempt one
 * day later. lock guards nextAttemptAt, and cacheLock guards a memoized proximity UUID array that
 * each cache change resets. RegionServiceCallback, registered by initialize, restores the cache
 * when the service starts.
 */
package com.valtenor.sdk;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class BCBeaconRegionManager {
    private final Object lock = new Object();
    /**
     * Guards only cachedProximityUUIDs; the region map relies on being a ConcurrentHashMap.
     */
    private Object cacheLock = new Object();

    ScanEventAdapter listener;
    /**
     * Added to every array built by getProximityUUIDArray, and used by RegionServiceCallback for
     * its built-in region.
     */
    static final String ValteNorExtraProximityUUID = "61687109-905F-4436-91F8-E602F514C96D";
    /**
     * Memoized result of getProximityUUIDArray; null means the array must be rebuilt on the next
     * call.
     */
    private Object[] cachedProximityUUIDs = null;
    /**
     * Null means there is no wait, so a refresh may run at once if the other checks pass.
     */
    private Date nextAttemptAt;

    private IValteNorSDKServiceCallback serviceCallback = new RegionServiceCallback(this);

    BCSharedPreferencesManager preferences;

    //gets/sets the nextAttemptAt thread-safely
    void setNextAttemptAt(Date date) {
        synchronized (lock) {
            nextAttemptAt = date;
        }
    }

    private Date getNextAttemptAt() {
        synchronized (lock) {
            return this.nextAttemptAt;
        }
    }

    /**
     * Keyed by getIdentifier(), so caching a region under an existing identifier replaces the old
     * one; RegionServiceCallback reads this map and may replace it with a new one.
     */
    Map regionsByIdentifier = new ConcurrentHashMap();

    public BCBeaconRegionManager() {
        this.preferences = ServiceLocator.getInstance().getSharedPreferencesManager();
    }

    private boolean shouldRefreshRegions() {
        Configurator settings = ServiceLocator.getInstance().getSettings();

        if (!settings.monitorAllRegionsOnStartup()) return false;

        if (ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return false;
        }

        long now = System.currentTimeMillis();

        //regions are requested only once the next attempt time has passed
        if (getNextAttemptAt() != null && getNextAttemptAt().getTime() >= now) {
            // A time equal to now still counts as not yet due: nextAttemptAt == now returns false.
            return false;
        }

        // An empty cache skips the Bluetooth and location checks below, so a first fetch can
        // happen without them; a non-empty cache needs both.
        if ( regionsByIdentifier.size() == 0 )
            return true;

        if (!ValteNorSDK.isBluetoothEnabled() || !ValteNorSDK.isLocationAuthorized(ValteNorSDKService.getServiceContext())) {
            return false;
        }
        return true;
    }

    public void initialize() {
        // Hands RegionServiceCallback to the service under this class's name; its
        // onDidStartService is what loads the stored regions.
        ValteNorSDKService.registerServiceCallback(getClass().getName(), serviceCallback );
    }

    /**
     * Does nothing if the identifier is not cached. With save false, notifying and persisting are
     * left to the caller; onRegionSyncResult passes false and does both once after its loop.
     */
    public void removeCachedRegion(BCBeaconRegion region, boolean save) {
        if (regionsByIdentifier.containsKey(region.getIdentifier())) {
            regionsByIdentifier.remove(region.getIdentifier());
            // Resetting the memo makes the next getProximityUUIDArray rebuild without the removed
            // region's UUID.
            synchronized (cacheLock) {
                cachedProximityUUIDs = null;
            }
            if (save) {
                listener.onCachedRegionsChanged();
                //save the nextAttemptAt and the regions
                if (ValteNorSDKService.getServiceContext() != null) {
                    preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                    preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), regionsByIdentifier);
                }
            }
        }
    }

    public void setListener(ScanEventAdapter listener) {
        this.listener = listener;
    }

    /**
     * Only HTTP 200 is handled; any other status leaves the cache untouched, and nextAttemptAt
     * keeps whatever value it had, such as the five-minute delay set before the request.
     */
    public void onRegionSyncResult(BeaconRegionSyncResult regionSyncResult) {
        if (regionSyncResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
            List<BCBeaconRegion> retrievedRegions = new ArrayList<BCBeaconRegion>();

            for (BCBeaconRegion aBeaconRegion : (List<BCBeaconRegion>) regionSyncResult.getResult()) {
                // A region whose UUID fails isValidUuid is neither cached nor counted as
                // retrieved, so a stored non-app-managed region with the same identifier is then
                // removed as deleted.
                if(StringUtils.isValidUuid(aBeaconRegion.getProximityUUIDString())) {
                    // save is false, so notifying and persisting happen once after the loop.
                    cacheBeaconRegion(aBeaconRegion, false);
                    retrievedRegions.add(aBeaconRegion);
                }
            }

            List<BCBeaconRegion> deletedRegions = new ArrayList<BCBeaconRegion>();
            // getCachedRegions also runs requestRegionsIfDue, and the list it returns already
            // includes the regions just cached.
            List<BCBeaconRegion> storedBeaconRegions = getCachedRegions();
            for (BCBeaconRegion storedBeaconRegion : storedBeaconRegions) {
                // checks if the list of stored regions passed in the response, if the stored regions doesn't exist in the response, then it was deleted
                if (!retrievedRegions.contains(regionsByIdentifier.get(storedBeaconRegion.getIdentifier())) && !storedBeaconRegion.isAppManaged()) {
                    this.removeCachedRegion(storedBeaconRegion, false);
                    deletedRegions.add(storedBeaconRegion);
                }
            }
            // The listener is notified whenever anything was returned, even if the returned
            // regions match the cache unchanged.
            if (retrievedRegions.size() > 0 || deletedRegions.size() > 0) {
                if (listener != null) {
                    listener.onCachedRegionsChanged();
                }
            }

            //done caching all the beacon regions, now we can reset the nextAttemptAt
            setNextAttemptAt(new Date(System.currentTimeMillis() + 86400000L));
            // The next attempt was just set 86400000 ms (24 hours) ahead; it is saved together
            // with the map so the schedule survives a restart.
            if (ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), regionsByIdentifier);
            }
        }
    }

    /**
     * Clearing nextAttemptAt in memory and in preferences removes only the time gate; the
     * settings, token, Bluetooth and location checks in shouldRefreshRegions still apply.
     */
    public void resetAndRefresh() {
        setNextAttemptAt(null);
        if (ValteNorSDKService.getServiceContext() != null) preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
        requestRegionsIfDue();
    }

    public void cacheBeaconRegion(BCBeaconRegion beaconRegion, boolean save) {
        // A null region, an invalid UUID or a blank identifier is logged at debug level and leaves
        // the cache unchanged.
        if (beaconRegion == null) {
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region is null");
            return;
        } else if (!(beaconRegion instanceof BCBeaconRegion)) {
            BCLog.Log.d("BCBeaconRegionManager", "Expected an object of type BCBeaconRegion, got %s", beaconRegion.getClass().getName());
            return;
        } else if (!StringUtils.isValidUuid(beaconRegion.getProximityUUIDString())) {
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region Not Valid");
            return;
        } else if (StringUtils.isBlank(beaconRegion.getIdentifier())) {
            BCLog.Log.d("BCBeaconRegionManager", "Beacon Region Identifier Is Null");
            return;
        }
        BCLog.Log.d("BCBeaconRegionManager", "cacheBeaconRegion %s", beaconRegion.getIdentifier());
        // Replaces any region cached under the same identifier. The cachedAt stamp is what
        // RegionServiceCallback later uses to schedule the next attempt.
        regionsByIdentifier.put(beaconRegion.getIdentifier(), beaconRegion);
        beaconRegion.setCachedAt(new Date());

        synchronized (cacheLock) {
            cachedProximityUUIDs = null;
        }

        if (save) {
            listener.onCachedRegionsChanged();
            //save the nextAttemptAt and the regions
            if (ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), regionsByIdentifier);
            }
        }
    }

    public void requestRegionsIfDue() {
        if (!shouldRefreshRegions()) return;

        Configurator sharedSettings = ServiceLocator.getInstance().getSettings();
        String apiKey = sharedSettings.getApiKey();
        if (!StringUtils.isBlank(apiKey)) {
            // nextAttemptAt moves 300000 ms (5 minutes) ahead before the request, so calls
            // meanwhile, including those from getCachedRegions, do not send another. With a blank
            // apiKey nothing is scheduled.
            setNextAttemptAt(new Date(System.currentTimeMillis() + 300000L));
            ServiceLocator.getInstance().getLocationProcessor().queueBeaconRegion(apiKey);
        }
    }

    /**
     * May start a server request as a side effect, then returns a copy of the values that does not
     * follow later changes to the map.
     */
    public List<BCBeaconRegion> getCachedRegions() {
        requestRegionsIfDue();

        return new ArrayList<BCBeaconRegion>(regionsByIdentifier.values());
    }

    public Set<String> getProximityUUIDs() {
        // A set, so regions sharing a UUID contribute one entry.
        Set<String> allUUIDStrings = new HashSet<String>();
        List<BCBeaconRegion> regions = getCachedRegions();
        for (BCBeaconRegion region : regions) {
            allUUIDStrings.add(region.getProximityUUIDString());
        }
        return allUUIDStrings;
    }

    /**
     * Built once under cacheLock and reused until a cache change nulls it. The constant UUID is
     * added on each build, so the array has at least one element even with no regions. Because
     * building calls getCachedRegions, a rebuild may also trigger a refresh request.
     */
    public Object[] getProximityUUIDArray() {
        synchronized (cacheLock) {
            if (cachedProximityUUIDs == null) {
                Set<String> proximityUUIDs = getProximityUUIDs();
                proximityUUIDs.add(ValteNorExtraProximityUUID);
                cachedProximityUUIDs = proximityUUIDs.toArray();
            }
            return cachedProximityUUIDs;
        }
    }

    /**
     * Empties both memory and persisted state; with nextAttemptAt null and the map empty, the next
     * requestRegionsIfDue can fetch at once without the Bluetooth and location checks.
     */
    public void clearCache() {
        setNextAttemptAt(null);
        regionsByIdentifier.clear();
        synchronized (cacheLock) {
            cachedProximityUUIDs = null;
        }
        if (ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
            preferences.clearBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());
        }
        BCLog.Log.d("BCBeaconRegionManager", "clearCachedBeaconsRegions !!");
    }

    public enum BCBeaconRegionCachingStatus {
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,

        BC_BEACON_REGION_CACHING_STATUS_CACHED
    }
}

package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.valtenor.sdk.BCBeacon.BCSyncStatus;
import com.valtenor.sdk.BCBeaconUpdates.BCBeaconIdentifierType;
import com.valtenor.sdk.BCInternalDefinitions.BCCachingStatus;
import com.valtenor.sdk.BCLog.Log;
import com.valtenor.sdk.BeaconMatcher;
import com.valtenor.sdk.ConfigListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class BeaconManagerInternal implements ConfigListener {

    /**
     * The cache listener.
     */
    private ScanEventAdapter cacheListener = new ScanEventAdapter()
    {
        @Override
        public void onCachedRegionsChanged() {
            Log.d("BCBeaconManagerInternal", "onDidChangeBeaconRegionCache");

            // Runs only while scanningFlag is set through enableCaching.
            if (isDiscovering())
            {
                List<BCBeaconRegion> cached = regionManager.getCachedRegions();
                // Regions whose identifiers are not in the cached list are dropped first; then
                // every cached region is put back by identifier.
                stopMonitoringRegions(cached);
                startMonitoringRegions(cached);

                final BaseBleScanner scanner = ValteNorSDKService.getBLEScanner();

                // When no scanner exists, its region filter is not updated.
                if (scanner != null) {
                    scanner.setBeaconRegions(cached);
                }
            }
        }

        @Override
        public void onBeaconsRanged(List rangedBeacons) {

            Log.d("BCBeaconManagerInternal", "BCBeaconRanger ranged %d beacons", rangedBeacons.size());

            if (!isCachingEnabled()) {
                return;
            }

            if ((rangedBeacons != null) && (rangedBeacons.size() > 0)) {

                // groups follows the index layout of groupBeaconsByRole; list 2 holds the role-3
                // beacons, the only candidates for crowd-sourced updates.
                final List<List<BCBeaconInternal>> groups = groupBeaconsByRole(rangedBeacons);
                final List<BCBeaconInternal> twoWayBeacons = groups.get(2);

                // Each observer receives the lists in this fixed mapping of index to callback.
                for (final ScanEventAdapter observer : (Collection<ScanEventAdapter>) observers.values()) {
                    observer.onBeaconsRanged(groups.get(0));
                    observer.onVisitBeaconsRanged(groups.get(1));
                    observer.onNewBornBeaconsRanged(groups.get(3));
                    observer.onEddystoneBeaconsRanged(groups.get(5));
                    observer.onIBeaconsRanged(groups.get(4));
                    observer.onValteNorBeaconsRanged(groups.get(6));
                }

                // cachingEnabled holds the crowd-source setting read from crowdSourceBeaconUpdates
                // and refreshed in onOptionsChanged. It is a separate switch from
                // isCachingEnabled(), which reads the discovering flag.
                if (cachingEnabled && (twoWayBeacons != null) && (twoWayBeacons.size() > 0)) {
                    checkCrowdSource(twoWayBeacons);
                }
            }

            // Visit posting runs whether or not any beacons were ranged.
            if (ServiceLocator.getInstance().getSettings().isPostOnVisitBegins()) {
                ServiceLocator.getInstance().getNotifier().purgeStaleVisits();
            }

            // The discovering flag is read again, so a stop during the observer callbacks or visit
            // posting keeps the results from the exit monitor.
            if (!isCachingEnabled()) {
                return;
            }

            exitMonitor.handleScanResults(rangedBeacons);
        }
    };

    /**
     * sync state accessed by multiple threads.
     */
    private volatile Boolean discovering = Boolean.FALSE;
    /**
     * discovering and scanningFlag are separate switches. discovering gates caching and is read by
     * isCachingEnabled(). scanningFlag is read by isDiscovering(), and within this class it only
     * decides whether onCachedRegionsChanged re-applies the cached regions.
     */
    private volatile Boolean scanningFlag = Boolean.FALSE;
    private BeaconCommandManager commandQueue;
    Map observers;
    /**
     * Every cacheIdBy* map points at a key of beaconsByCacheId, so one cached beacon can be
     * reached through up to five identifiers. A lookup through an index entry whose target was
     * removed returns null.
     */
    private Map beaconsByCacheId = new ConcurrentHashMap();
    private Map cacheIdByIBeaconKey = new ConcurrentHashMap();
    private Map cacheIdByBluetoothAddress = new ConcurrentHashMap();
    private Map cacheIdByEddystoneUid = new ConcurrentHashMap();
    private Map cacheIdByPeripheralId = new ConcurrentHashMap();
    private Map cacheIdBySerialNumber = new ConcurrentHashMap();
    private Map monitoredRegions = new ConcurrentHashMap();
    private Map beaconSyncCache = new ConcurrentHashMap();
    private Map syncInfoBySite = new ConcurrentHashMap();
    private Map syncInfoById = new ConcurrentHashMap();
    private Date lastCrowdSourceAt;
    private LocalStorageManager cacheStore;
    private SiteLocationUpdater syncService;
    BCBeaconRegionManager regionManager;
    private BCBeaconRegion namespaceRegion;
    private SyncState syncInfo;
    private BeaconRanger rangingTracker;
    boolean cachingEnabled;
    ExitMonitor exitMonitor;
    private Map proximityUuidEnabled;
    private Map adDataStats;

    /**
     * Both the ranger and the region manager report to cacheListener, and settings changes come
     * back through onOptionsChanged.
     */
    public BeaconManagerInternal() {
        syncInfo = new SyncState();
        syncService = ServiceLocator.getInstance().getLocationProcessor();
        rangingTracker = new BeaconRanger(this, cacheListener);
        regionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        regionManager.setListener(cacheListener);
        exitMonitor = ServiceLocator.getInstance().getDeviceInfo();
        proximityUuidEnabled = new ConcurrentHashMap();
        adDataStats = new ConcurrentHashMap();
        observers = new ConcurrentHashMap();
        cachingEnabled = ServiceLocator.getInstance().getSettings().crowdSourceBeaconUpdates();
        ServiceLocator.getInstance().getSettings().addListener(this);

        // The command queue exists only on API 18 (JELLY_BEAN_MR2) and later. Elsewhere
        // commandQueue stays null, and the command methods that check it return without invoking
        // the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            commandQueue = new BeaconCommandManager();
        }
    }

    /**
     * Clears the sync and cache states for all the beacons
     */
    private void resetCacheState() {
        // Replaces the app-wide state and clears site and per-beacon blocks, both in memory and in
        // storage.
        syncInfo = new SyncState();
        syncInfoBySite.clear();
        syncInfoById.clear();

        if (getCacheStore() != null) {
            getCacheStore().clearCacheStates();
        }
    }

    /**
     * Returns the latest modified timestamp of the beacons in the given list.
     *
     * @param beacons beacons.
     * @return the latest timestamp.
     */
    private Date latestModified(List beacons) {
        Date latest = null;

        if ((beacons == null) || (beacons.size() <= 0)) {
            return latest;
        }

        for (final BCBeaconInternal b : (List<BCBeaconInternal>)beacons) {
            // The first beacon seeds latest even with a null date, and a null latest is replaced
            // by the next beacon, so null dates drop out unless all are null. Example: dates null,
            // 5, 3 give 5.
            if ((latest == null) || ((latest != null) && (b.getModifiedAt() != null) && (b.getModifiedAt().getTime() > latest.getTime()))) {
                latest = b.getModifiedAt();
            }
        }

        return latest;
    }

    /**
     * Asks the BLE scanner for an application state update, if enabled in the settings.
     */
    private void triggerSync() {
        if (!ServiceLocator.getInstance().getSettings().updateAppStateOnSyncResult()) {
            return;
        }

        if (ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().requestApplicationState(1);
        }
    }

    /**
     * Checks whether all beacons for the app are to be cached.
     *
     * @return true if refresh is enabled, otherwise false.
     */
    private boolean isRefreshEnabled() {
        return ServiceLocator.getInstance().getSettings().cacheAllBeaconsForApp();
    }
    private boolean isRegionSyncEnabled() {
        return ServiceLocator.getInstance().getSettings().cacheAllBeaconsForSite();
    }
    boolean isCacheRefreshDue() {
        // Same test as isCacheValid.
        return isCacheValid();
    }

    /**
     * Refresh the cache for app if it is due and enabled.
     *
     * @return true if a refresh was initiated, otherwise false.
     */
    boolean syncCacheForApp() {
        if (isRefreshEnabled()) {

            // The incremental refresh is checked first and asks for changes since the last
            // refresh; a full sync passes null. When both are due, the incremental one wins.
            if (isCacheRefreshDue()) {
                Log.d("BCBeaconManagerInternal", "cache refresh for app...");
                syncService.queueAllBeacons(syncInfo.getLastRefresh());
            } else if (isFullSyncDue()) {
                Log.d("BCBeaconManagerInternal", "cache full sync for app...");
                syncService.queueAllBeacons(null);
            } else {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Cache a beacon.
     *
     * @param beacon the beacon to cache. If the beacon is already cached, the existing entry in the cache is updated.
     * @param force update an already cached beacon even if the given beacon is not synced.
     * @return a value indicating whether the beacon was cached or not.
     */
    private BCCachingStatus cacheBeaconInternal(BCBeaconInternal beacon, boolean force) {

        // The result stays SKIPPED when the beacon is already cached and neither force is set nor
        // the incoming beacon is synced. Even then, the serial-number index and the sync status
        // below are still updated.
        BCCachingStatus status = BCCachingStatus.BC_CACHING_STATUS_SKIPPED;

        if (!isCachingEnabled()) {
            return status;
        }

        // At least one of these must be present: iBeacon key, Bluetooth address, Eddystone uid or
        // URL, or serial number. Identifier data alone does not qualify. An Eddystone URL is
        // accepted here but is never put in an index below.
        if ((beacon == null) ||
            (StringUtils.isBlank(beacon.getIBeaconKey()) &&
            StringUtils.isBlank(beacon.getBluetoothAddress()) &&
            ((beacon.getEddystone() == null) || (StringUtils.isBlank(beacon.getEddystone().getUid()) && StringUtils.isBlank(beacon.getEddystone().getURL()))) &&
            StringUtils.isBlank(beacon.getSerialNumber()))) {
            return status;
        }

        // The lookup follows findCacheIdentifier's order.
        BCBeaconInternal cached = this.findCachedBeacon(beacon);

        // A beacon seen for the first time becomes the cache entry itself, so later scans change
        // the same object the caller passed in.
        if (cached == null) {

            // Create a new cache identifier
            beacon.setCacheIdentifier(UUID.randomUUID().toString().toUpperCase(Locale.US));

            // Cache the beacon
            beaconsByCacheId.put(beacon.getCacheIdentifier(), beacon);
            beacon.setCachedAt(new Date());

            cached = beacon;

            //check if need to be synced,
            if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                status = BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
            } else {
                status = BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }
        } else if (force || (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED)) {

            Log.d("BCBeaconManagerInternal", "synced beacon");
            // Update cached beacon
            cached.copyApiPropertiesFromBeacon(beacon);

            if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                status = BCCachingStatus.BC_CACHING_STATUS_SYNCED;
            } else {
                status = BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }
        }

        // cached is non-null here on every path: it is either the found entry or the newly cached
        // beacon.
        final String cacheIdentifier = cached.getCacheIdentifier();

        // Detach whatever entry the incoming serial number pointed to, then point the cached
        // entry's serial number at this entry. When both serials match, the net mapping is
        // unchanged.
        if (!StringUtils.isBlank(beacon.getSerialNumber())) {
            cacheIdBySerialNumber.remove(beacon.getSerialNumber());
        }

        if (!StringUtils.isBlank(cached.getSerialNumber())) {
            cacheIdBySerialNumber.put(cached.getSerialNumber(), cacheIdentifier);
        }

        // The cached entry always adopts the incoming sync status, even when nothing else changed.
        // setSyncStatus may persist it on a change to UNAUTHORIZED.
        setSyncStatus(cached, beacon.getSyncStatus());

        // Indexes and observers are touched only when something was cached or synced.
        if ((status != BCCachingStatus.BC_CACHING_STATUS_SKIPPED) && !StringUtils.isBlank(cacheIdentifier)) {

            if (!StringUtils.isBlank(cached.getBluetoothAddress())) {
                cacheIdByBluetoothAddress.put(cached.getBluetoothAddress(), cacheIdentifier);
                Log.d("BCBeaconManagerInternal", "cached beacon for bluetooth address");
            }

            if (!StringUtils.isBlank(cached.getIBeaconKey())) {
                cacheIdByIBeaconKey.put(cached.getIBeaconKey(), cacheIdentifier);
                Log.d("BCBeaconManagerInternal", "cached beacon for IBeacon key");
            }

            if ((cached.getEddystone() != null) && !StringUtils.isBlank(cached.getEddystone().getUid())) {
                cacheIdByEddystoneUid.put(cached.getEddystone().getUid(), cacheIdentifier);
                Log.d("BCBeaconManagerInternal", "cached beacon for eddystone uid key");
            }

            if (!StringUtils.isBlank(cached.getSerialNumber())) {
                cacheIdBySerialNumber.put(cached.getSerialNumber(), cacheIdentifier);
                Log.d("BCBeaconManagerInternal", "cached beacon for Serial Number");
            }

            // Only synced results are written to storage; entries that are cached but not synced
            // live in memory only.
            if (((status == BCCachingStatus.BC_CACHING_STATUS_SYNCED) || (status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)) && getCacheStore() != null) {
                getCacheStore().replaceBeacon(cached, cacheIdentifier);
            }

            // onBeaconsCached gets the incoming beacon and onBeaconsSynced gets the cached
            // entry. For a newly cached beacon these are the same object.
            for (final ScanEventAdapter observer : (Collection<ScanEventAdapter>) observers.values()) {

                if (((status == BCCachingStatus.BC_CACHING_STATUS_CACHED) || (status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED))) {
                    observer.onBeaconsCached(Arrays.asList(beacon));
                }

                if (((status == BCCachingStatus.BC_CACHING_STATUS_SYNCED) || (status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED))) {
                    observer.onBeaconsSynced(Arrays.asList(cached));
                }
            }
        }

        return status;
    }

    /**
     * Sets the sync status of a cached beacon.
     *
     * @param beacon the cached beacon.
     * @param value  the new sync status.
     */
    private void setSyncStatus(BCBeaconInternal beacon, BCSyncStatus value) {

        if (beacon == null) {
            return;
        }

        final BCSyncStatus oldValue = beacon.getSyncStatus();
        // Storage is written only on a transition into UNAUTHORIZED from another status. Setting
        // UNAUTHORIZED again does not rewrite it.
        final boolean shouldUpdate = (oldValue != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) && (value == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);

            beacon.setSyncStatus(value);

            // syncedAt is restamped for these three statuses. handleBeaconSync and
            // shouldSyncBeacon measure the 24-hour back-off for UNAUTHORIZED beacons from this
            // stamp. RESTORED does not restamp it.
            if ((value == BCSyncStatus.BC_SYNC_STATUS_SYNCED) || (value == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED) || (value == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)) {
                beacon.setSyncedAt(new Date());
            }

        // A beacon without a serial number is never persisted by this path.
        if (shouldUpdate && (beacon.getSerialNumber() != null) && (getCacheStore() != null)) {
            getCacheStore().replaceBeacon(beacon, beacon.getCacheIdentifier());
        }
    }

    /**
     * Tells the system to begin monitoring a beacon region.
     *
     * @param region the beacon region to monitor.
     */
    private void startMonitoringRegion(BCBeaconRegion region) {
        // Regions are keyed by identifier; starting a region with a known identifier replaces the
        // stored object.
        monitoredRegions.put(region.getIdentifier(), region);
        Log.d("BCBeaconManagerInternal", "STARTED MONITORING beacon region with identifier %s", region.getIdentifier());
    }

    /**
     * Records the occurrence of certain ad data and appends parsed metadata to the ad data dictionary.
     *
     * @param adData           the advertising data.
     * @param bluetoothAddress the Bluetooth address the advertising data was received from.
     */
    private void recordAdData(Map adData, String bluetoothAddress) {
        // The history maps are plain HashMaps, read and written only under this lock.
        synchronized (adDataStats) {

            final String type = (String) adData.get("BC_AD_DATA_TYPE_KEY");

            // Ad data without a type is neither counted nor enriched.
            if (StringUtils.isBlank(type)) {
                return;
            }

            Map addressHistory = (Map) adDataStats.get(bluetoothAddress);

            if (addressHistory == null) {
                addressHistory = new HashMap();
                adDataStats.put(bluetoothAddress, addressHistory);
            }

            Map typeHistory = (Map) addressHistory.get(type);
            int discoveredCount = 1;
            final String now = String.valueOf(System.currentTimeMillis());

            // Update discovered count
            if (typeHistory != null) {
                String countStr = (String) typeHistory.get("BC_AD_DATA_DISCOVERED_COUNT_KEY");

                try {
                    // Counts are kept as strings, and an unparsable count restarts at 1. For
                    // example, "7" becomes "8" but "x" becomes "1".
                    discoveredCount = Integer.parseInt(countStr) + 1;
                } catch (NumberFormatException nfe) {
                    Log.d("BCBeaconManagerInternal", "1: %s", nfe);
                }
            } else {
                // The first-discovered time is written once per address and type and never updated
                // afterwards.
                typeHistory = new HashMap();
                addressHistory.put(type, typeHistory);
                typeHistory.put("BC_AD_DATA_FIRST_DISCOVERED_AT_KEY", now);
            }

            typeHistory.put("BC_AD_DATA_DISCOVERED_COUNT_KEY", String.valueOf(discoveredCount));
            typeHistory.put("BC_AD_DATA_TIMESTAMP_NAME_KEY", now);
            // The history keys are copied into the caller's adData.
            adData.putAll(typeHistory);
        }
    }

    /**
     * Sets the flag indicating whether the system is currently auto-updating the cache or not.
     *
     * @param value the new flag value.
     */
    private void setScanning(final boolean value) {
        synchronized (scanningFlag) {
            scanningFlag = value;
        }
    }

    /**
     * Tells the system to stop monitoring a beacon region.
     *
     * @param region the new beacon region to stop monitoring.
     */
    private void stopMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.remove(region.getIdentifier());
        Log.d("BCBeaconManagerInternal", "STOPPED MONITORING beacon region with identifier %s", region.getIdentifier());
    }

    /**
     * Removes beacons from the cache.
     *
     * @param beacons the beacons to remove from the cache.
     */
    private void removeBeacons(List beacons) {
        if ((beacons == null) || (beacons.size() <= 0)) {
            return;
        }

        for (final BCBeaconInternal beacon : (List<BCBeaconInternal>)beacons) {
            removeBeaconFromCache(beacon);
        }
    }

    /**
     * Sets the flag indicating whether the system is currently recording discovered beacons.
     *
     * @param value the new flag value.
     */
    private void setDiscovering(final boolean value) {
        synchronized (discovering) {
            this.discovering = value;
        }
    }

    /**
     * Tells the system to begin monitoring beacons in the supplied regions.
     *
     * @param regions the list of beacon regions to begin monitoring.
     */
    private void startMonitoringRegions(List<BCBeaconRegion> regions) {
        if ((regions == null) || (regions.size() <= 0)) {
            return;
        }

        for (final BCBeaconRegion region : regions) {
            startMonitoringRegion(region);
        }
    }

    /**
     * Determines whether a beacon matches one of the monitored beacon regions.
     *
     * @param beacon the beacon to check.
     * @return true if we are interested in this beacon.
     */
    private boolean isInMonitoredRegion(BCBeaconInternal beacon) {
        if (beacon == null) {
            return false;
        }

        if (monitoredRegions == null) {
            Log.d("BCBeaconManagerInternal", "mMonitoredRegions is null");
            return false;
        }

        boolean result = false;
        BeaconMatcher matcher;
        final Configurator config = ServiceLocator.getInstance().getSettings();
        // Eddystone is tested before iBeacon, so a beacon that is both is matched only by the
        // Eddystone matcher.
        if (beacon.isEddystone()) {
            matcher = BeaconUtils.eddystoneMatcher;
        } else if (beacon.isIBeacon()) {
            matcher = BeaconUtils.uuidMatcher;
        } else if (beacon.isValteNor()){
            // ValteNor beacons bypass region matching and pass whenever API use or a local token
            // is enabled.
            if (config.useApi()) {
                return true;
            } else if (config.localTokenEnabled()) {
                return true;
            }
            return false;
        } else {
            return false;
        }

        // With no monitored regions, an Eddystone or iBeacon beacon never matches.
        final Iterator iterator = monitoredRegions.values().iterator();

        while (iterator.hasNext()) {
            final BCBeaconRegion region = (BCBeaconRegion) iterator.next();
            if (matcher.matches(beacon, region)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Finds or creates a sync information block for a beacon.
     *
     * @param beacon the beacon to get the sync information block for.
     * @return the sync information block, or NULL if no sync information could be retrieved.
     */
    private SyncState getSyncInfo(BCBeaconInternal beacon) {
        if (beacon == null) {
            return null;
        }

        String rootId = null;
        SyncState result = null;

        // Key priority is beacon id, Bluetooth address, Eddystone uid, then iBeacon key, which
        // differs from the cache lookup order. A beacon with none of them has no sync block.
        if (!StringUtils.isBlank(beacon.getBeaconID())) {
            rootId = beacon.getBeaconID();
        } else if (!StringUtils.isBlank(beacon.getBluetoothAddress())) {
            rootId = beacon.getBluetoothAddress();
        } else if ((beacon.getEddystone() != null) && !StringUtils.isBlank(beacon.getEddystone().getUid())) {
            rootId = beacon.getEddystone().getUid();
        } else if (!StringUtils.isBlank(beacon.getIBeaconKey())) {
            rootId = beacon.getIBeaconKey();
        } else {
            return result;
        }

        result = ((SyncState) syncInfoById.get(rootId));

        if (result == null) {
            result = new SyncState();
            // A new block stays in memory until onBeaconUpdates stores syncInfoById.
            syncInfoById.put(rootId, result);
        }

        return result;
    }

    /**
     * Stops monitoring all beacon regions whose identifiers do not match any entry of the supplied list.
     *
     * @param regions the list to match the region identifiers against.
     */
    private void stopMonitoringRegions(List regions) {

        if ((monitoredRegions == null) || (monitoredRegions.size() == 0)) {
            return;
        }

        // Regions to stop are collected first and removed afterwards, so the loop never removes
        // from the map it walks.
        List<BCBeaconRegion> regionsToStop = new ArrayList<BCBeaconRegion>();

        for (final BCBeaconRegion region : (Collection<BCBeaconRegion>)monitoredRegions.values()) {

            // The parameter holds regions, matched by identifier against each monitored region.
            List matches = BeaconListFilters.filterByRegionIdentifier(regions, region.getIdentifier());

            if (matches.size() == 0) {
                regionsToStop.add(region);
            }
        }

        if (regionsToStop.size() > 0) {
            for (final BCBeaconRegion region : regionsToStop) {
                stopMonitoringRegion(region);
            }
        }
    }

    /**
     * Manages the updating and syncing of beacons detected during a ranging operation.
     *
     * @param beacon the beacon to update and sync if necessary.
     */
    private void handleBeaconSync(BCBeaconInternal beacon) {

        // The checks below run in a fixed order: a recent UNAUTHORIZED back-off, a wait on an
        // outstanding lookup, local expiry, then app-wide, site-wide and single-beacon queuing.
        // Each queuing step returns early, so at most one request is queued per call.
        if (beacon == null) {
            return;
        }

        // Have we synced the beacon today?
        if ((beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)
                && (beacon.getSyncedAt() != null)
                && ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) <= 86400000L)) {
            // 86,400,000 ms is 24 hours. An UNAUTHORIZED beacon stamped within that window is not
            // looked up again.
            return;
        }

        SyncState recordSyncInfo = getSyncInfo(beacon);

        // Have we synced the beacon at all?
        if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) {
            // A NOT_SYNCED beacon whose sync block is active waits until its last check is over 24
            // hours old. onBeaconUpdates sets active on a failed lookup and clears it on a result.
            if ((recordSyncInfo != null) && recordSyncInfo.getActive()) {
                // Have we been waiting for too long?
                if (!recordSyncInfo.isLastCheckOlderThan(86400000L)) {
                    return;
                }
            }
        }

        // Update the sync status from the local state.
        updateBeaconSyncStatus(beacon);

        // While an app-wide refresh is due it covers this beacon, so site and per-beacon queuing
        // are skipped.
        if (syncCacheForApp()) {
            // Wait for general refresh
            return;
        }

        // Wait for site sync
        if (syncSiteIfNeeded(beacon.getSiteID())) {
            return;
        }

        // Now we are ready to queue this beacon, if need be
        if (shouldSyncBeacon(beacon)) {
            return;
        }

        // Reached when nothing was queued, and also when the beacon was queued by Eddystone uid or
        // serial number, because shouldSyncBeacon returns false for those.
        if (recordSyncInfo != null) {
            recordSyncInfo.setLastConfirm(new Date());
        }
    }

    /**
     * Sends a settings update to the first nearby cached beacon that wants a crowd-sourced version update,
     * at most once every three minutes.
     *
     * @param beacons the ranged beacons.
     */
    private void checkCrowdSource(final List beacons) {
        // Only one beacon command runs at a time; a crowd-sourced update waits until the queue has
        // no current command.
        if (commandQueue.hasCurrentCommand()) {
            return;
        }

        final Date now = new Date();

        // 180,000 ms is 3 minutes between crowd-sourced updates.
        if ((lastCrowdSourceAt != null) &&
            ((now.getTime() - lastCrowdSourceAt.getTime()) < 180000L))
        {
            return;
        }

        for (final BCBeaconInternal b : (List<BCBeaconInternal>)beacons) {
            final BCBeaconInternal internal = findCachedBeacon(b);

            // To qualify, a beacon must be cached, must not be UNAUTHORIZED or EXPIRED, must be
            // heard stronger than -80 and must want a crowd-sourced version update. For example,
            // -70 passes and -85 does not. The first qualifying beacon in list order wins.
            if ((internal != null) &&
                (internal.getSyncStatus() != null) &&
                (internal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) &&
                (internal.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_EXPIRED) &&
                (b.getRSSI() != null) && (b.getRSSI() > -80) &&
                internal.shouldUpdateVersionCrowdSourced(true)) {

                updateSettings(b, null);
                // The throttle timestamp is set once updateSettings returns, whether or not it
                // queued a command.
                lastCrowdSourceAt = now;
                Log.d("BCBeaconManagerInternal", "crowd_source_update:%s, ver:%s", internal.getSerialNumber(), internal.getPendingVersion());
                break;
            }
        }
    }

    /**
     * Groups beacons based on their advertising data and decoded roles.
     *
     * @param beacons the list of beacons.
     * @return a list of lists.
     */
    private List groupBeaconsByRole(List beacons) {
        // Always returns eight lists, empty ones included. Index 0 gathers ValteNor, role-2,
        // iBeacon, Eddystone and identifier-data beacons without duplicates. The others are: 1
        // role 1, 2 role 3, 3 new-born, 4 iBeacon, 5 Eddystone, 6 ValteNor and 7 identifier-data
        // beacons.
        List results = new ArrayList();

        final boolean onlyCloudBeacons = ServiceLocator.getInstance().getSettings().useApi();

        for (int i = 0; i < 8; i++) {
            results.add(new ArrayList());
        }

        for (final BCBeacon beacon : (List<BCBeacon>)beacons) {

            final BCBeaconInternal internal = (BCBeaconInternal)beacon;
            final BCNetworkAccess networkAccess = internal.getNetworkAccess();
            final boolean syncedOrRestored = internal.isSyncedOrRestored();

            // With API use on, beacons without synced or restored cloud data are left out of every
            // group.
            if (onlyCloudBeacons && !syncedOrRestored) {
                continue;
            }

            if (internal.isValteNor())
            {
                if (!((List<BCBeaconInternal>)results.get(6)).contains(internal))
                    ((List<BCBeaconInternal>)results.get(6)).add(internal);

                if (!((List<BCBeaconInternal>)results.get(0)).contains(internal))
                    ((List<BCBeaconInternal>)results.get(0)).add(internal);
            }

            // Management
            if (syncedOrRestored && (networkAccess != null) && (networkAccess.getPermittedRoles() != null)) {
                // Roles are read only from cloud data, so a beacon without it never lands in lists
                // 1 or 2.
                final Iterator iterator = Arrays.asList(networkAccess.getPermittedRoles()).iterator();

                while (iterator.hasNext()) {
                    final BCNetworkAccessRole role = (BCNetworkAccessRole) iterator.next();
                    List list;

                    // Role 2 joins list 0, skipping beacons already there. Roles 1 and 3 are not
                    // deduplicated, and ids other than 1, 2 and 3 are ignored.
                    if (role.getId() == BCNetworkAccessRole.BC_NETWORK_ACCESS_ROLE_BEACON_RANGER) {
                        if (((List<BCBeaconInternal>)results.get(0)).contains(internal)) {
                            continue;
                        }

                        list = (List) results.get(0);
                    } else if (role.getId() == BCNetworkAccessRole.BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER) {
                        list = (List) results.get(1);
                    } else {
                        if (role.getId() != BCNetworkAccessRole.BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER) {
                            continue;
                        }

                        list = (List) results.get(2);
                    }

                    list.add(internal);
                }
            }

            // New
            if (internal.isNewBorn() && !((List<BCBeaconInternal>)results.get(3)).contains(internal)) {
                ((List<BCBeaconInternal>)results.get(3)).add(internal);
            }

            // iBeacon
            if (internal.isIBeacon()) {
                ((List<BCBeaconInternal>)results.get(4)).add(internal);

                if (!((List<BCBeaconInternal>)results.get(0)).contains(internal)) {
                    ((List<BCBeaconInternal>)results.get(0)).add(internal);
                }
            }

            // Eddystone
            if (internal.isEddystone()) {
                ((List<BCBeaconInternal>)results.get(5)).add(internal);

                if (!((List<BCBeaconInternal>)results.get(0)).contains(internal)) {
                    ((List<BCBeaconInternal>)results.get(0)).add(internal);
                }
            }

            if (!StringUtils.isBlank(internal.getIdentifierData())) {
                ((List<BCBeaconInternal>)results.get(7)).add(internal);

                if (!((List<BCBeaconInternal>)results.get(0)).contains(internal)) {
                    ((List<BCBeaconInternal>)results.get(0)).add(internal);
                }
            }
        }

        return results;
    }

    /**
     * Determines if the beacon should be synced with the cloud or not.
     *
     * @param beacon the beacon.
     * @return true if a sync by Bluetooth address or iBeacon key was queued, otherwise false.
     */
    private boolean shouldSyncBeacon(BCBeaconInternal beacon) {
        final long refreshInterval = ServiceLocator.getInstance().getSettings().getCacheRefreshInterval();
        // A beacon that already has cloud data, or was refused, counts as known. A known beacon is
        // looked up again only when its refresh or its UNAUTHORIZED back-off has run out.
        final boolean isBeaconRefreshRequired = beacon.isSyncedOrRestored() || (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
        // Per-beacon refresh applies only when neither app-wide nor site-wide caching covers the
        // beacon; a beacon without a site is never covered by site caching. The refresh interval
        // is compared against a difference of milliseconds.
        final boolean isBeaconRefreshDue = beacon.isSyncedOrRestored() && !ServiceLocator.getInstance().getSettings().cacheAllBeaconsForApp() && (StringUtils.isBlank(beacon.getSiteID()) || !ServiceLocator.getInstance().getSettings().cacheAllBeaconsForSite()) && (beacon.getSyncedAt() != null) && ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) > refreshInterval);
        // 24 hours = 86400000
        final boolean isUnauthorized = (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) && (beacon.getSyncedAt() != null) && ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) > 86400000L);
        final boolean canDiscover = ServiceLocator.getInstance().getSettings().discoverBeaconsNearby();
        // An unknown beacon with nearby discovery switched off is marked UNAUTHORIZED. That stamps
        // syncedAt and so starts the 24-hour back-off in handleBeaconSync.
        if (!isBeaconRefreshRequired && !canDiscover) {
            setSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            return false;
        }

        final String ibeaconKey = beacon.getIBeaconKey();
        final String bluetoothAddress = beacon.getBluetoothAddress();
        final String eddystoneUid;

        if ((beacon.getEddystone() != null) && !StringUtils.isBlank(beacon.getEddystone().getUid())) {
            eddystoneUid = beacon.getEddystone().getUid();
        } else {
            eddystoneUid = null;
        }

        final String serialNumber = beacon.getSerialNumber();

        if (isBeaconRefreshRequired && !isBeaconRefreshDue && !isUnauthorized) {
            return false;
        }

        // A known beacon that is due is also dropped when discovery is off.
        if (!canDiscover) {
            return false;
        }

        // Identifier priority is Bluetooth address, iBeacon key, Eddystone uid, then serial
        // number. Queuing failures are logged and swallowed, and the address and key paths still
        // report true.
        if (!StringUtils.isBlank(bluetoothAddress)) {
            try {
                syncService.queueBeaconByAddress(bluetoothAddress);
            } catch (Exception ex) {
                Log.d("BCBeaconManagerInternal", ex.toString());
            }

            return true;
        }

        if (!StringUtils.isBlank(ibeaconKey)) {
            try {
                syncService.queueBeaconByIbeaconKey(ibeaconKey);
            } catch (Exception ex) {
                Log.d("BCBeaconManagerInternal", ex.toString());
            }

            return true;
        }

        if (!StringUtils.isBlank(eddystoneUid)) {
            try {
                syncService.queueBeaconByEddystoneUid(eddystoneUid);
            } catch (Exception ex) {
                Log.d("BCBeaconManagerInternal", ex.toString());
            }
        } else if (!StringUtils.isBlank(serialNumber)) {
            try {
                syncService.queueBeaconBySerialNumber(serialNumber);
            } catch (Exception ex) {
                Log.d("BCBeaconManagerInternal", ex.toString());
            }
        }

        // The Eddystone uid and serial number paths end here with false even when a request was
        // queued.
        return false;
    }

    /**
     * Updates the sync behavior applied to an individual beacon based on only local state.
     *
     * @param beacon the beacon to update.
     */
    private void updateBeaconSyncStatus(BCBeaconInternal beacon) {
        // Only beacons holding cloud data are re-evaluated; every other status passes through
        // unchanged.
        if ((beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) &&
            (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED) &&
            (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_RESTORED)) {
            return;
        }

        final BCNetworkAccess access = beacon.getNetworkAccess();

        // The status is one of the three above at this point, so a beacon without network access
        // always drops back to NOT_SYNCED.
        if ((access == null) && (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)) {
            Log.d("BCBeaconManagerInternal", "updateBeacon(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED)");
            setSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
            // Reached when access is present but has no ownership; such a beacon keeps its status.
            return;
        } else if ((access == null) || (access.getOwnerShip() == null)) {
            return;
        }

        final BCNetworkAccessOwnerShip ownership = access.getOwnerShip();
        final boolean synced;

        switch (ownership.getId()) {

            case 0:

                // Under ownership 0, a beacon that was never synced goes back to NOT_SYNCED and
                // one that was synced goes to UNAUTHORIZED.
                final BCSyncStatus unsyncedStatus = (beacon.getSyncedAt() == null) ? BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED : BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;

                if (beacon.getSyncStatus() != unsyncedStatus) {
                    setSyncStatus(beacon, unsyncedStatus);
                }

                break;

            case 2:

                // Revalidation seconds become milliseconds; for example 3,600 s gives 3,600,000
                // ms. Zero or negative values fall back to 259,200,000 ms, which is 72 hours.
                long syncInterval = access.getMaxSecondsBeforeRevalidation() * 1000L;

                if (syncInterval <= 0) {
                    syncInterval = 259200000L;
                }

                final Date expiresAt = access.getEndsAt();
                // The beacon stays valid only while the access end date has not passed and
                // syncedAt is within the interval. A missing end date or a missing syncedAt counts
                // as valid.
                synced = ((expiresAt == null) || ((System.currentTimeMillis() - expiresAt.getTime()) <= 0)) && ((beacon.getSyncedAt() == null) || ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) <= syncInterval));

                if (!synced) {
                    setSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                }

                break;

            case 3:

                // Fixed window of 259,200,000 ms (72 hours) since the last sync; a beacon never
                // stamped stays valid.
                synced = (beacon.getSyncedAt() == null) || ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) <= 259200000L);

                if (!synced) {
                    setSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                }

                break;

            // Other ownership ids leave the status untouched.
            default:
                break;
        }

    }

    /**
     * Tells the system to add the beacon to the in-memory cache.
     *
     * @param beacon the beacon to cache.
     * @return the caching status.
     */
    private BCCachingStatus cacheBeacon(BCBeaconInternal beacon) {
        return cacheBeaconInternal(beacon, false);
    }

    /**
     * Tells the system to remove a beacon from the in-memory cache. The beacon must be previously cached.
     *
     * @param beacon the beacon to remove from the cache.
     */
    private void removeBeaconFromCache(BCBeaconInternal beacon) {

        if (beacon == null) {
            return;
        }

        // Each identifier the beacon carries drops its index entry and that entry's target. Index
        // entries for identifiers the beacon lacks stay behind and then resolve to nothing.
        if (!StringUtils.isBlank(beacon.getIBeaconKey())) {

            final String tmpCacheIdentifier = (String) cacheIdByIBeaconKey.get(beacon.getIBeaconKey());

            if (tmpCacheIdentifier != null) {
                cacheIdByIBeaconKey.remove(beacon.getIBeaconKey());
                beaconsByCacheId.remove(tmpCacheIdentifier);
            }
        }

        if (!StringUtils.isBlank(beacon.getBluetoothAddress())) {
            final String tmpCacheIdentifier = (String) cacheIdByBluetoothAddress.get(beacon.getBluetoothAddress());

            if (tmpCacheIdentifier != null) {
                cacheIdByBluetoothAddress.remove(beacon.getBluetoothAddress());
                beaconsByCacheId.remove(tmpCacheIdentifier);
            }
        }

        if ((beacon.getEddystone() != null) && !StringUtils.isBlank(beacon.getEddystone().getUid())) {

            final String eddystoneUid = beacon.getEddystone().getUid();
            final String tmpCacheIdentifier = (String) cacheIdByEddystoneUid.get(eddystoneUid);

            if (tmpCacheIdentifier != null) {
                cacheIdByEddystoneUid.remove(eddystoneUid);
                beaconsByCacheId.remove(tmpCacheIdentifier);
            }
        }

        if (!StringUtils.isBlank(beacon.getPeripheralIdentifier())) {

            final String peripheralIdentifier = beacon.getPeripheralIdentifier();
            final String tmpCacheIdentifier = (String) cacheIdByPeripheralId.get(peripheralIdentifier);

            if (tmpCacheIdentifier != null) {
                cacheIdByPeripheralId.remove(peripheralIdentifier);
                beaconsByCacheId.remove(tmpCacheIdentifier);
            }
        }

        if (!StringUtils.isBlank(beacon.getSerialNumber())) {

            final String serialNumber = beacon.getSerialNumber();
            final String tmpCacheIdentifier = (String) cacheIdBySerialNumber.get(serialNumber);

            if (tmpCacheIdentifier != null) {
                cacheIdBySerialNumber.remove(serialNumber);
                beaconsByCacheId.remove(tmpCacheIdentifier);
            }
        }
    }

    /**
     * Attempts to restore a cached beacon by iBeacon key. The beacon is returned on success or null on failure.
     *
     * @param iBeaconKey the iBeacon key of the beacon to restore.
     * @return the restored beacon, if found, or null.
     */
    private BCBeaconInternal restoreBeaconByIBeaconKey(String iBeaconKey) {
        final BCBeaconInternal results = getCacheStore().findBeaconByIBeaconKey(iBeaconKey);

        // A stored beacon without a beacon id is not restored, and a hit is marked RESTORED.
        // Callers must check getCacheStore() first, as onDeviceScanned does.
        if ((results == null) || StringUtils.isBlank(results.getBeaconID())) {
            return null;
        }

        setSyncStatus(results, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        return results;
    }

    /**
     * Attempts to restore a cached beacon by Bluetooth address. The beacon is returned on success or null on failure.
     *
     * @param bluetoothAddress the Bluetooth of the beacon to restore.
     * @return the restored beacon, if found, or null.
     */
    private BCBeaconInternal restoreBeaconByBluetoothAddress(String bluetoothAddress) {
        final BCBeaconInternal results = getCacheStore().findBeaconByBluetoothAddress(bluetoothAddress);

        if ((results == null) || StringUtils.isBlank(results.getBeaconID())) {
            return null;
        }

        setSyncStatus(results, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        return results;
    }

    /**
     * Attempts to restore a cached beacon by Eddystone uid.The beacon is returned on success or null on failure.
     *
     * @param eddystoneUid the Eddystone uid of the beacon to restore.
     * @return the restored beacon, if found, or null.
     */
    private BCBeaconInternal restoreBeaconByEddystoneUid(String eddystoneUid) {
        final BCBeaconInternal results = getCacheStore().findBeaconByEddystoneUID(eddystoneUid);

        if ((results == null) || StringUtils.isBlank(results.getBeaconID())) {
            return null;
        }

        setSyncStatus(results, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        return results;
    }

    /**
     * Attempts to restore a cached beacon by its serial number. The beacon is returned if found; otherwise, null is returned.
     *
     * @param serialNumber the serial number of the beacon to restore.
     * @return the restored beacon if found; otherwise, null.
     */
    private BCBeaconInternal restoreBeaconBySerialNumber(String serialNumber) {
        final BCBeaconInternal results = getCacheStore().findBeaconBySerialNumber(serialNumber);

        if ((results == null) || StringUtils.isBlank(results.getBeaconID())) {
            return null;
        }

        setSyncStatus(results, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        return results;
    }

    /**
     * Gets or creates an internally-tracked object describing the state of the cache for a specified site.
     *
     * @param siteID the site identifier.
     * @return the site cache information.
     */
    private SyncState getSiteInfo(String siteID) {
        // Blank site ids get no block; any other id gets a block that is created and kept.
        if (StringUtils.isBlank(siteID)) {
            return null;
        }

        SyncState results = (SyncState) syncInfoBySite.get(siteID);

        if (results == null) {
            results = new SyncState();
            syncInfoBySite.put(siteID, results);
        }

        return results;
    }

    /**
     * Determines whether a full sync is due for a specified site.
     *
     * @param siteID the unique identifier of the site to check.
     * @return true if the site has no sync information, or a site sync is due and its last full sync is older than seven days.
     */
    boolean isSiteNeverSynced(String siteID) {
        SyncState info = (SyncState) syncInfoBySite.get(siteID);

        if (info == null) {
            return true;
        }

        // A known site needs a full sync only when site caching is on and its last sync is over
        // 604,800,000 ms (7 days) old.
        return isSiteSyncDue(siteID) && (info != null) && info.isLastSyncOlderThan(604800000L);
    }

    /**
     * Determines whether a refresh of a site's beacons is due.
     *
     * @param siteID the site identifier.
     * @return true if the site has no sync information or its last check is older than the refresh interval.
     */
    boolean isSiteSyncStale(String siteID) {
        SyncState info = (SyncState) syncInfoBySite.get(siteID);

        if (info == null) {
            return true;
        }

        // A known site is stale only when its last check is over 5 minutes old and also over the
        // configured refresh interval, so the larger of the two applies.
        return isSiteRefreshDue(siteID) && (info != null) && info.isLastCheckOlderThan(ServiceLocator.getInstance().getSettings().getCacheRefreshInterval());
    }

    /**
     * Queues a refresh or a full sync of a site's beacons if one is due.
     *
     * @param siteID the site identifier.
     * @return true if a refresh or sync was queued, otherwise false.
     */
    private boolean syncSiteIfNeeded(String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return false;
        }

        if (!ServiceLocator.getInstance().getSettings().cacheAllBeaconsForSite()) {
            return false;
        }

        // An incremental refresh since the site's last refresh is tried before a full sync. An
        // unknown site counts as stale and is requested with a null date.
        if (isSiteSyncStale(siteID)) {
            try {
                SyncState info = (SyncState) syncInfoBySite.get(siteID);
                Date lastRefresh = null;

                if (info != null) {
                    lastRefresh = info.getLastRefresh();
                }

                syncService.queueBeaconsInSite(siteID, lastRefresh);
            } catch (Exception ex) {
                Log.d("BCBeaconManagerInternal", ex.toString());
            }

            // true is returned even when queuing threw.
            return true;
        } else if (isSiteNeverSynced(siteID)) {
            try {
                syncService.queueBeaconsInSite(siteID, null);
            } catch (Exception ex) {
                Log.d("BCBeaconManagerInternal", ex.toString());
            }

            return true;
        }

        return false;
    }

    /**
     * Gets the cache storage.
     *
     * @return the cache store, or null if none was set.
     */
    private LocalStorageManager getCacheStore() {
        return cacheStore;
    }

    /**
     * Gets a value that indicates whether the beacon manager is currently caching beacon information or not.
     *
     * @return true if the beacon manager is caching beacon information.
     */
    final boolean isDiscovering() {
        // This reads scanningFlag, which enableCaching and disableCaching set. The discovering
        // field is read by isCachingEnabled instead.
        synchronized (scanningFlag) {
            return scanningFlag;
        }
    }

    /**
     * Gets the namespace beacon region object the BCBeaconManager uses to listen for and read the SDK's own beacons.
     *
     * @return the namespace beacon region.
     */
    private BCBeaconRegion getNamespaceRegion() {
        // Created on first use and reused, so start and stop act on the same region identifier.
        if (namespaceRegion == null) {
            namespaceRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "com.valtenor.ValteNor");
            namespaceRegion.setNamespaceID("61687109E602F514C96D");
        }

        return namespaceRegion;
    }

    /**
     * Load previously saved states from device storage.
     */
    private void loadCacheState() {
        LocalStorageManager store = getCacheStore();

        if (store == null) {
            return;
        }

        // App state is keyed by the scanner id. Stored categories are 0 for the app, 1 for sites
        // and 2 for single beacons, matching the putCacheStates calls.
        final String scannerId = ServiceLocator.getInstance().getScanner().getInstallationId();
        Map appState = store.getCacheStates(0);

        if (appState.containsKey(scannerId)) {
            syncInfo = (SyncState) appState.get(scannerId);
        }

        // The site and per-beacon maps are replaced by the store's maps, not merged, so blocks
        // created in memory before loading are dropped.
        syncInfoBySite = store.getCacheStates(1);
        syncInfoById = store.getCacheStates(2);
    }

    /**
     * Tries to find a beacon object in the in-memory cache that matches the given beacon.
     *
     * @param deviceBeacon the device beacon that might have previously been discovered.
     * @return the cached beacon or null.
     */
    public BCBeaconInternal findCachedBeacon(BCBeaconInternal deviceBeacon) {
        if (deviceBeacon == null) {
            return null;
        }

        final String key = this.findCacheIdentifier(deviceBeacon);
        return !StringUtils.isBlank(key) ? (BCBeaconInternal) beaconsByCacheId.get(key) : null;
    }

    /**
     * Sets the cache storage.
     *
     * @param cacheStore the cache store.
     * @return this object.
     */
    public BeaconManagerInternal setCacheStore(LocalStorageManager cacheStore) {
        this.cacheStore = cacheStore;
        return this;
    }

    /**
     * Gets all cached beacons that are in a state of managed access and that satisfy the given predicate if provided.
     *
     * @param predicate the predicate used to find matches in the cache, or nil to return all beacon objects in the cache. May be null.
     * @return beacons that correspond to the specified predicate, or all cached beacons if predicate is null.
     */
    public List getBeacons(BCPredicate predicate) {
        List results = getAllBeacons();

        if (predicate != null) {
            results = BeaconListFilters.filterByPredicate(results, predicate);
        }

        // Whatever the predicate, only beacons whose permitted roles include 2 are returned.
        return BeaconListFilters.filterByPermittedRole(results, BCNetworkAccessRole.BC_NETWORK_ACCESS_ROLE_BEACON_RANGER);
    }

    /**
     * Called when a bluetooth device is scanned.
     *
     * @param discovered       the scanned device.
     * @param adData           the advertising data.
     * @param rssi             the received signal strength.
     * @param bluetoothAddress the identifier passed on to the beacon ranger together with the RSSI.
     */
    public void onDeviceScanned(final BluetoothDevice discovered, Map adData, final int rssi, String bluetoothAddress) {
        if (!isCachingEnabled()) {
            Log.d("BCBeaconManagerInternal", "beacon manager is not discovering beacons.2");
            return;
        } else if (discovered == null) {
            Log.d("BCBeaconManagerInternal", "bluetooth device is null.");
            return;
        }

        final String peripheralIdentifier = discovered.getAddress();

        final String proximityUuid = (String) adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");

        // Each proximity UUID seen is recorded as enabled; nothing here ever sets one back to
        // false.
        synchronized (proximityUuidEnabled) {
            if (!StringUtils.isBlank(proximityUuid)) {
                if (proximityUuidEnabled.get(proximityUuid) == null || !((boolean) proximityUuidEnabled.get(proximityUuid))){
                    proximityUuidEnabled.put(proximityUuid,true);
                }
            }
        }

        // Runs before setAdData, so the stored ad data carries the discovery count and timestamps.
        recordAdData(adData, peripheralIdentifier);

        final String type = (String) adData.get("BC_AD_DATA_TYPE_KEY");
        final String adProximityUuid = (String) adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");

        Integer major;
        // A missing or non-numeric major or minor is left null; Integer.parseInt throws
        // NumberFormatException for null as well.
        try {
            major = Integer.parseInt((String) adData.get("BC_AD_DATA_MAJOR_KEY"));
        } catch (NumberFormatException e) {
            major = null;
        }

        Integer minor;
        try {
            minor = Integer.parseInt((String) adData.get("BC_AD_DATA_MINOR_KEY"));
        } catch (NumberFormatException e) {
            minor = null;
        }

        final String adBluetoothAddress = (String) adData.get("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
        final String adEddystoneUid = (String) adData.get("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY");
        final String adEddystoneURL = (String) adData.get("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY");
        final String adValteNorIdentifier = (String) adData.get("BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY");
        final String adIBeaconKey = BeaconUtils.buildKey(adProximityUuid, major, minor);
        // Not read from the advertising data.
        final String serialNumber = null;

        BCBeaconInternal cached = null;

        Log.d("BCBeaconManagerInternal", "Scanned " + adIBeaconKey);
        final Date now = new Date();

        // The in-memory lookup order is advertised Bluetooth address, Eddystone uid, iBeacon key,
        // then the peripheral identifier.
        if (cached == null) {
            if (!StringUtils.isBlank(adBluetoothAddress)) {
                cached = findBeaconByBluetoothAddress(adBluetoothAddress);
            }
        }

        if (cached == null) {
            if (!StringUtils.isBlank(adEddystoneUid)) {
                cached = findBeaconByEddystoneUid(adEddystoneUid);
            }
        }

        if (cached == null) {
            if (!StringUtils.isBlank(adIBeaconKey)) {
                cached = findBeaconByIBeaconKey(adIBeaconKey);
            }
        }

        // Fall back to the peripheral identifier and complete the cached beacon's identifiers.
        if (cached == null) {
            if (!StringUtils.isBlank(peripheralIdentifier)) {
                final String cacheId = (String) cacheIdByPeripheralId.get(peripheralIdentifier);


                if (!StringUtils.isBlank(cacheId)) {
                    cached = findBeaconByCacheId(cacheId);

                    if (cached != null) {

                        // Only the first applicable identifier in this chain is filled per scan,
                        // and its index entry is added so later scans find the beacon directly.
                        if (!StringUtils.isBlank(adBluetoothAddress) && StringUtils.isBlank(cached.getBluetoothAddress())) {
                            cached.setBluetoothAddress(adBluetoothAddress);
                            cacheIdByBluetoothAddress.put(adBluetoothAddress, cacheId);
                        } else if (!StringUtils.isBlank(adIBeaconKey) && StringUtils.isBlank(cached.getIBeaconKey())){
                            cached.setProximityUUIDString((adProximityUuid));
                            cached.setMajor(major);
                            cached.setMinor(minor);
                            cacheIdByIBeaconKey.put(adIBeaconKey, cacheId);
                        } else if (!StringUtils.isBlank(adEddystoneUid) && (cached.getEddystone() != null) && StringUtils.isBlank(cached.getEddystone().getUid())) {
                            cached.getEddystone().setUid(adEddystoneUid);
                            cacheIdByEddystoneUid.put(adEddystoneUid, cacheId);
                        } else if (!StringUtils.isBlank(adEddystoneURL) && (cached.getEddystone() != null)) {
                            cached.getEddystone().setURL(adEddystoneURL);
                        } else if (!StringUtils.isBlank(adValteNorIdentifier) && StringUtils.isBlank(cached.getIdentifierData())) {
                            cached.setIdentifierData(adValteNorIdentifier);
                        }
                    }
                }
            }
        }

        if (cached != null) {
            if ("BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY".equals(type)) {
                cached.setUptime((String) adData.get("BC_AD_DATA_UPTIME_IN_SECONDS_KEY"));
            }

            cached.setLastDiscoveredAt(now);

            // A new peripheral identifier moves the peripheral index entry and drops the stored
            // sequence number.
            if (!peripheralIdentifier.equalsIgnoreCase(cached.getPeripheralIdentifier())) {

                cached.removeSequenceNumberFromAdData();

                if (!StringUtils.isBlank(cached.getPeripheralIdentifier())) {
                    cacheIdByPeripheralId.remove(cached.getPeripheralIdentifier());
                }

                if (!StringUtils.isBlank(peripheralIdentifier)) {
                    cached.setPeripheralIdentifier(peripheralIdentifier);
                    cacheIdByPeripheralId.put(peripheralIdentifier, cached.getCacheIdentifier());
                }
            }

            if (type != null) {
                cached.setAdData(adData, type);
            }

            cached.setDevice(discovered);

            // onBeaconFound fires once per cached beacon, on the first scan that finds no
            // first-discovery time.
            if (cached.getFirstDiscoveredAt() == null) {

                if (!StringUtils.isBlank(cached.getBluetoothAddress())) {
                    Log.d("BCBeaconManagerInternal", "First discovered cached beacon with btAddress %s and RSSI %d", cached.getBluetoothAddress(), rssi);
                }

                if (!StringUtils.isBlank(cached.getIBeaconKey())) {
                    Log.d("BCBeaconManagerInternal", "First discovered cached beacon with iBeaconKey %s and RSSI %d", cached.getIBeaconKey(), rssi);
                }

                cached.setFirstDiscoveredAt(now);

                final Iterator iterator = observers.values().iterator();
                while (iterator.hasNext()) {
                    final ScanEventAdapter observer = (ScanEventAdapter) iterator.next();
                    observer.onBeaconFound(cached);
                }
            }

            // In this branch the RSSI goes to the ranger only with API use and a status other than
            // UNAUTHORIZED; setRSSI is not called here.
            if (ServiceLocator.getInstance().getSettings().useApi() && (cached.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)) {
                rangingTracker.addRssi(bluetoothAddress, cached.getCacheIdentifier(), rssi);
            }

        } else if (!StringUtils.isBlank(adIBeaconKey) || !StringUtils.isBlank(adBluetoothAddress) || !StringUtils.isBlank(adEddystoneUid) || !StringUtils.isBlank(adEddystoneURL) || !StringUtils.isBlank(adValteNorIdentifier) || !StringUtils.isBlank(serialNumber)) {

            // Stored beacons are tried by iBeacon key, Bluetooth address, Eddystone uid, then
            // serial number.
            if (getCacheStore() != null) {
                if (!StringUtils.isBlank(adIBeaconKey)) {
                    cached = restoreBeaconByIBeaconKey(adIBeaconKey);
                }

                if (cached == null) {
                    if (!StringUtils.isBlank(adBluetoothAddress)) {
                        cached = restoreBeaconByBluetoothAddress(adBluetoothAddress);
                    }
                }

                if (cached == null) {
                    if (!StringUtils.isBlank(adEddystoneUid)) {
                        cached = restoreBeaconByEddystoneUid(adEddystoneUid);
                    }
                }

                if (cached == null) {
                    if (!StringUtils.isBlank(serialNumber)) {
                        cached = restoreBeaconBySerialNumber(serialNumber);
                    }
                }
            }

            if (cached == null) {
                cached = new BCBeaconInternal();
                cached.setProximityUUIDString(adProximityUuid);
                cached.setMajor(major);
                cached.setMinor(minor);
                cached.setBluetoothAddress(adBluetoothAddress);
                // New beacons always get an Eddystone object.
                cached.setEddystone(new BCEddystone());

                if (!StringUtils.isBlank(adEddystoneUid)) {
                    cached.getEddystone().setUid(adEddystoneUid);
                }

                if (!StringUtils.isBlank(adEddystoneURL)) {
                    cached.getEddystone().setURL(adEddystoneURL);
                }

                if (!StringUtils.isBlank(adValteNorIdentifier)) {
                    cached.setIdentifierData(adValteNorIdentifier);
                }

                if (!StringUtils.isBlank(serialNumber)) {
                    cached.setSerialNumber(serialNumber);
                }
            }

            cached.setLastDiscoveredAt(now);
            cached.setPeripheralIdentifier(peripheralIdentifier);

            cached.setAdData(adData, type);

            cached.setRSSI(rssi);
            cached.setDevice(discovered);

            if (cached.getFirstDiscoveredAt() == null) {
                cached.setFirstDiscoveredAt(now);
            }

            // Beacons outside every monitored region are dropped here: they get no caching, no
            // callbacks and no sync attempt.
            if (!isInMonitoredRegion(cached)) {
                return;
            }

            cacheBeacon(cached);

            // Observers hear about the beacon whatever cacheBeacon returned.
            for (final ScanEventAdapter observer : (Collection<ScanEventAdapter>) observers.values()) {
                observer.onBeaconFound(cached);
            }

            // cacheBeacon can return SKIPPED without assigning a cache identifier, so the
            // peripheral index is written only when one exists.
            if (!StringUtils.isBlank(peripheralIdentifier) && !StringUtils.isBlank(cached.getCacheIdentifier())) {
                cacheIdByPeripheralId.put(peripheralIdentifier, cached.getCacheIdentifier());
            }

            rangingTracker.addRssi(bluetoothAddress, cached.getCacheIdentifier(), rssi);
        }

        // Both branches end in a sync check; the early return above skips it for beacons outside
        // the monitored regions.
        if (cached != null) {
            handleBeaconSync(cached);
        }
    }

    /**
     * Tells the system to update the settings of a beacon. The beacon must be cached.
     *
     * @param beacon   the beacon to update.
     * @param callback the callback for the asynchronous command.
     */
    public void updateBeaconSettings(BCBeacon beacon, BCBeaconCommandCallback callback) {
        updateSettings((BCBeaconInternal) beacon, callback);
    }

    /**
     * Tells the system to update the firmware of a beacon to the latest version. The beacon must be cached.
     *
     * @param beacon   the beacon to update.
     * @param callback the callback for the asynchronous command.
     */
    public void updateFirmware(BCBeacon beacon, BCBeaconCommandCallback callback) {
        updateFirmwareToVersion(beacon, null, callback);
    }

    /**
     * Tells the system to update the firmware of a beacon to a particular version. The beacon must be cached.
     *
     * @param beacon          the beacon to update.
     * @param firmwareVersion the version. Set to null to use the latest firmware.
     */
    public void updateFirmwareToVersion(BCBeacon beacon, String firmwareVersion, BCBeaconCommandCallback callback) {
        // A blank version requests "latest".
        firmwareVersion = StringUtils.isBlank(firmwareVersion) ? "latest" : firmwareVersion;
        BCBeaconInternal internal = this.findCachedBeacon((BCBeaconInternal) beacon);
        BeaconCommandBase exchangeCommand = null;

        if (commandQueue == null) {
            return;
        }

        if (internal == null) {
            if (callback != null) {
                callback.onDidComplete(
                        new BCError(-1, "beacon is null."));
            }

            return;
        }

        // Update paths are tried in this order: AES-128 CMAC, unencrypted, then legacy.
        if (internal.supportsAES128CMACBLEFirmwareUpdate()) {
            exchangeCommand = new FirmwareEncryptedUpdateCommand(internal, internal.getPeripheralIdentifier());
        } else if (internal.supportsUnencryptedBLEFirmwareUpdate()) {
            exchangeCommand = new FirmwareUnencryptedUpdateCommand(internal, internal.getPeripheralIdentifier());
        } else if (internal.supportsLegacyBLEFirmwareUpdate()) {
            exchangeCommand = new FirmwareLegacyUpdateCommand(internal, internal.getPeripheralIdentifier());
        }

        if (exchangeCommand == null) {
            if (callback != null) {
                callback.onDidComplete(
                        new BCError(503, "Firmware update not supported. " + internal.getSerialNumber()));
            }
        } else {
            exchangeCommand.setFirmwareVersion(firmwareVersion);
            exchangeCommand.setCallback(callback);
            commandQueue.addCommand(exchangeCommand);
        }
    }

    /**
     * Tells the system to update the settings of a beacon. The beacon must be cached.
     *
     * @param beacon   the beacon to update.
     * @param callback the callback for the asynchronous command.
     */
    public void updateSettings(BCBeaconInternal beacon, BCBeaconCommandCallback callback) {
        // Without a command queue the call returns and the callback is never invoked.
        if (commandQueue == null) {
            return;
        }

        // The passed beacon is swapped for its cached entry; a beacon that is not cached fails
        // with -1.
        beacon = findCachedBeacon(beacon);

        if (beacon == null) {
            if (callback != null) {
                callback.onDidComplete(
                        new BCError(-1, "beacon is null."));
            }

            return;
        }

        BCBeaconCommand exchangeCommand;

        // The legacy settings update takes precedence. Otherwise the beacon needs AES-128 CMAC
        // support, or unencrypted support together with one-key support.
        if (beacon.supportsLegacyBLESettingsUpdate()) {
            exchangeCommand = new LegacyBeaconSettingsUpdateCommand(beacon, beacon.getPeripheralIdentifier());
        } else {
            if (beacon.supportsAES128CMACBLESettingsUpdate() || (beacon.supportsUnencryptedBLESettingsUpdate() && beacon.supportsOneKeyBLESettingsUpdate())) {
                exchangeCommand = new BeaconSettingsUpdateCommand(beacon, beacon.getPeripheralIdentifier());
            } else {
                if (callback != null) {
                    callback.onDidComplete(new BCError(-1,
                            "feature flag (" + beacon.getFeatureBitMask() + ") is not allowed."));
                }

                return;
            }
        }

        exchangeCommand.setCallback(callback);
        commandQueue.addCommand(exchangeCommand);
    }

    /**
     * Tells the system to send a buffer of custom data to a beacon.
     *
     * @param beacon   the beacon.
     * @param buffer   the buffer.
     * @param callback the callback block for the asynchronous command.
     */
    public void writeBuffer(BCBeaconInternal beacon, ByteBuffer buffer, BCBeaconCommandCallback callback) {
        if (commandQueue == null) {
            return;
        }

        // Unlike the other commands, the beacon is used as passed, without looking up its cached
        // entry. The buffer is written from offset 0.
        if (beacon == null) {
            if (callback != null) {
                callback.onDidComplete(
                        new BCError(-1, "beacon is null"));
            }

            return;
        }

        final BeaconBufferWriteCommand exchangeCommand = new BeaconBufferWriteCommand(beacon, beacon.getPeripheralIdentifier());
        exchangeCommand.setBuffer(buffer);
        exchangeCommand.setOffset(0);
        exchangeCommand.setCallback(callback);
        commandQueue.addCommand(exchangeCommand);
    }

    /**
     * Notify listening callbacks when a beacon list has reported a meaningful change.
     *
     * @param beacon the beacon that brought about the change.
     * @param beacons the new beacon list.
     */
    public void notifyBeaconListChanged(BCBeaconInternal beacon, List beacons) {
        for (final ScanEventAdapter observer : (Collection<ScanEventAdapter>) observers.values()) {
            observer.onBeaconUpdated(beacons, beacon);
        }
    }

    /**
     * Tells the system to get a list of beacons to for a beacon and notify all listening callbacks of any meaningful changes. The beacon must be cached.
     *
     * @param beacon   the beacon.
     * @param keys     the properties to return.
     * @param timeout  the timeout, limited to the range 0 to 5; other values become 5.
     * @param active   whether or not the request will be actively listened for, or not.
     * @param callback the callback for the asynchronous command
     */
    public void updateBeaconList(BCBeaconInternal beacon, List keys, int timeout, boolean active, BCBeaconCommandCallback callback) {
        if (commandQueue == null) {
            return;
        }

        BCBeaconInternal tmpBeacon = findCachedBeacon(beacon);

        if (tmpBeacon == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1, "beacon is null"));
            }

            return;
        }

        RequestDataCommand exchangeCommand = new RequestDataCommand(tmpBeacon, tmpBeacon.getPeripheralIdentifier());
        exchangeCommand.setCallback(callback);
        exchangeCommand.setRequestData(keys);

        // Timeouts outside 0 to 5 become 5: -1 gives 5, 9 gives 5, and 3 stays 3.
        if ((timeout < 0) || (timeout > 5)) {
            timeout = 5;
        }

        exchangeCommand.setTimeout(timeout);
        exchangeCommand.setActive(active);
        commandQueue.addCommand(exchangeCommand);
    }

    /**
     * Tells the system to get a list of default beacons to for a beacon and notify all listening callbacks of any meaningful changes. The beacon must be cached.
     *
     * @param beacon   the beacon.
     * @param keys     the properties to return.
     * @param callback the callback for the asynchronous command
     */
    public void updateBeaconListDefault(BCBeaconInternal beacon, List keys, BCBeaconCommandCallback callback) {
        // -1 selects the fallback timeout of 5, and the request is not actively listened for.
        updateBeaconList(beacon, keys, -1, false, callback);
    }

    /**
     * Called when beacon update records are downloaded from the cloud.
     *
     * @param record the record.
     */
    public void onBeaconUpdates(BeaconUpdateRecord record) {
        if (!isCachingEnabled()) {
            Log.d("BCBeaconManagerInternal", "beacon manager is not discovering beacons.1");
            return;
        }

        final List beaconUpdates = new ArrayList();
        final List beaconNotifications = new ArrayList();
        final Date now = new Date();

        // Version 200 carries results. The versions listed in the else branch mark the affected
        // beacons UNAUTHORIZED, and any other version is ignored.
        if (record.getVersion() == 200) {
            // The flag is cleared after one application-state request, so a record triggers it at
            // most once.
            if (record.getFlagged()) {
                triggerSync();
                record.setFlagged(false);
            }

            for (final BCBeaconInternal beacon : (List<BCBeaconInternal>)record.getItems()) {

                // force is true, so cloud properties overwrite the cached entry even when the
                // beacon came back unsynced.
                BCCachingStatus status = cacheBeaconInternal(beacon, true);

                if (status == BCCachingStatus.BC_CACHING_STATUS_CACHED) {
                    beaconUpdates.add(beacon);
                } else if (status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    beaconUpdates.add(beacon);
                    beaconNotifications.add(beacon);
                } else if (status == BCCachingStatus.BC_CACHING_STATUS_SYNCED) {
                    final BCBeaconInternal tmpBeacon = findCachedBeacon(beacon);

                    if (tmpBeacon != null) {
                        beaconNotifications.add(tmpBeacon);
                    }
                }

                // Sync blocks of answered beacons are marked inactive, which lifts the wait for
                // NOT_SYNCED beacons in handleBeaconSync.
                SyncState info = getSyncInfo(beacon);

                if (info != null) {
                    info.setLastCheck(now);
                    info.setActive(false);
                }
            }

            if (getCacheStore() != null) {
                getCacheStore().putCacheStates(syncInfoById, 2);
            }

            final HashMap groups = new HashMap();
            // A blank label means an app-wide result grouped by every site. A label limits
            // grouping to that site, and its group is created up front so the site's counters are
            // reset even with no matches.
            final boolean isUpdatingSites = StringUtils.isBlank(record.getLabel());
            int matchedCount = 0;

            if (!isUpdatingSites) {
                groups.put(record.getLabel(), new ArrayList());
            }

            // The expiry re-check runs only for full results (no update date), and only when the
            // record is enabled or carries a label.
            if ((record.getUpdateDate() == null) && (record.getEnabled() || !isUpdatingSites)) {

                // Determine which beacons to be re-checked by expiration
                final Iterator iterator = getAllBeacons().iterator();
                while (iterator.hasNext()) {
                    final BCBeaconInternal beacon = (BCBeaconInternal) iterator.next();

                    final BCNetworkAccess access = beacon.getNetworkAccess();

                    if (access == null) {
                        continue;
                    }

                    final BCNetworkAccessOwnerShip ownerShip = access.getOwnerShip();

                    if (ownerShip == null) {
                        continue;
                    }

                    final int ownershipId = ownerShip.getId();

                    if (!isUpdatingSites && (record.getLabel() != null) && !(record.getLabel().equals(beacon.getSiteID()))) {
                        continue;
                    }

                    // When the record is enabled, ownership 3 beacons are neither counted nor
                    // expired here.
                    if (record.getEnabled() && (ownershipId == 3)) {
                        continue;
                    }

                    // Beacons last synced over 24 hours ago, or never, become UNAUTHORIZED and are
                    // not counted.
                    if ((beacon == null) || (beacon.getSyncedAt() == null) || ((System.currentTimeMillis() - beacon.getSyncedAt().getTime()) > 86400000L)) {
                        if (beacon.getSyncStatus() != null && beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                            setSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                        }

                        continue;
                    }

                    // The app-wide count includes beacons without a site, which are left out of
                    // the site groups.
                    matchedCount++;

                    if (beacon.getSiteID() == null) {
                        continue;
                    }

                    List list = (List) groups.get(beacon.getSiteID());

                    if (list == null) {
                        list = new ArrayList();
                        groups.put(beacon.getSiteID(), list);
                    }

                    list.add(beacon);
                }
            }

            boolean shouldSyncAppState = false;

            // App-wide state changes only for enabled records and is stored under the scanner id
            // in category 0.
            if (record.getEnabled()) {

                if (matchedCount > 0) {
                    syncInfo.setCount(matchedCount);
                    shouldSyncAppState = true;
                }

                syncInfo.setLastCheck(now);
                final Date latest = latestModified(record.getItems());

                if (latest != null) {
                    syncInfo.setLastRefresh(latest);
                    shouldSyncAppState = true;
                }

                // A full result also moves the last full sync time, which isCacheFresh and
                // isFullSyncDue read.
                if (record.getUpdateDate() == null) {
                    syncInfo.setLastSync(now);
                    shouldSyncAppState = true;
                } else if (latest != null) {
                    syncInfo.setLastRefresh(latest);
                    shouldSyncAppState = true;
                }

                if (shouldSyncAppState && (getCacheStore() != null)) {
                    final HashMap states = new HashMap();
                    states.put(ServiceLocator.getInstance().getScanner().getInstallationId(), syncInfo);

                    if (getCacheStore() != null) {
                        getCacheStore().putCacheStates(states, 0);
                    }
                }
            }

            shouldSyncAppState = false;

            for (final Entry entry : (Set<Entry>)groups.entrySet()) {
                final String groupSiteID = (String) entry.getKey();
                final List groupBeacons = (List) entry.getValue();
                SyncState info = getSiteInfo(groupSiteID);

                info.setCount(groupBeacons.size());
                info.setLastCheck(now);

                final Date latest = latestModified(groupBeacons);
                Log.d("BCBeaconManagerInternal", "site: %s, latest modified at:%s", groupSiteID, (latest == null) ? "null" : latest.toString());

                if (latest != null) {
                    info.setLastRefresh(latest);
                }

                // Full results move the site's last sync; incremental ones set its last refresh to
                // the group's latest modified date.
                if (record.getUpdateDate() == null) {
                    info.setLastSync(now);
                } else if (latest != null) {
                    info.setLastRefresh(latest);
                }

                shouldSyncAppState = true;
            }

            if (shouldSyncAppState && (getCacheStore() != null)) {
                getCacheStore().putCacheStates(syncInfoBySite, 1);
            }

            // Observers already got per-beacon calls inside cacheBeaconInternal and receive the
            // same beacons again in these batch calls.
            for (final ScanEventAdapter observer : (Collection<ScanEventAdapter>) observers.values()) {
                observer.onBeaconsCached(beaconUpdates);
                observer.onBeaconsSynced(beaconNotifications);
            }

        } else if ((record.getVersion() == 400) ||
                   (record.getVersion() == 401) ||
                   (record.getVersion() == 403) ||
                   (record.getVersion() == 404) ||
                   (record.getVersion() >= 500)) {

            // Beacons are found in memory by the record's identifier type, or by the label as a
            // site id. An Eddystone uid must be 32 characters long to match.
            final ArrayList beaconsWithNoAccess = new ArrayList();

            if (record.getIdentifierType() != null) {
                if (BCBeaconIdentifierType.BLUETOOTH_ADDRESS == record.getIdentifierType()) {
                    final BCBeaconInternal beacon = findBeaconByBluetoothAddress(record.getIdentifier());

                    if (beacon != null) {
                        beaconsWithNoAccess.add(beacon);
                    }
                } else if (BCBeaconIdentifierType.IBEACON_KEY == record.getIdentifierType()) {
                    final BCBeaconInternal beacon = findBeaconByIBeaconKey(record.getIdentifier());

                    if (beacon != null) {
                        beaconsWithNoAccess.add(beacon);
                    }
                } else if (BCBeaconIdentifierType.EDDYSTONE_UID == record.getIdentifierType()) {
                    final BCBeaconInternal beacon = findBeaconByEddystoneUid(record.getIdentifier());

                    if (beacon != null) {
                        beaconsWithNoAccess.add(beacon);
                    }
                } else if (BCBeaconIdentifierType.SERIAL_NUMBER == record.getIdentifierType()) {
                    final BCBeaconInternal beacon = findBeaconBySerialNumber(record.getIdentifier());

                    if (beacon != null) {
                        beaconsWithNoAccess.add(beacon);
                    }
                }
            } else if (!StringUtils.isBlank(record.getLabel())) {
                beaconsWithNoAccess.addAll(BeaconListFilters.filterBySiteId(getAllBeacons(), record.getLabel()));
            }

            for (final BCBeaconInternal beacon : (List<BCBeaconInternal>)beaconsWithNoAccess) {
                // Marking UNAUTHORIZED stamps syncedAt, which starts the 24-hour back-off. The
                // active sync block also makes a NOT_SYNCED beacon wait.
                setSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                SyncState info = getSyncInfo(beacon);

                if (info != null) {
                    info.setLastCheck(now);
                    info.setActive(true);
                }
            }

            if (getCacheStore() != null) {
                getCacheStore().putCacheStates(syncInfoById, 2);
            }
        }

    }

    /**
     * Removes an observer.
     *
     * @param key the observer key.
     */
    public void removeObserver(final String key) {
        observers.remove(key);
    }

    /**
     * Tells the beacon ranger that scanning started for an observer.
     *
     * @param observerId the observer identifier. If set to null or empty, the call is ignored.
     * @param timeout    the timeout in milliseconds.
     */
    public void startBeaconTimer(final String observerId, final long timeout) {

        if (StringUtils.isBlank(observerId)) {
            return;
        }

        rangingTracker.didStartScanning(observerId, timeout);
    }

    /**
     * Adds an observer.
     *
     * @param key      the observer key.
     * @param observer the observer.
     */
    public void addObserver(final String key, final ScanEventAdapter observer) {
        // Blank keys are ignored, and an existing key is replaced.
        if (!StringUtils.isBlank(key)) {
            observers.put(key, observer);
        }
    }

    /**
     * Returns true if beacons are being discovered.
     *
     * @return true if beacons are being discovered, otherwise false.
     */
    public boolean isCachingEnabled() {
        // Reads the discovering field, which startDiscoveringBeacons and stopDiscoveringBeacons
        // set. Nearly every entry point returns early when this is false, so nothing is cached or
        // synced until discovery starts.
        synchronized (discovering) {
            return discovering;
        }
    }

    /**
     * Finds a cached beacon by a unique cache identifier. Returns nil if the identifier is blank or the beacon is not found.
     *
     * @param cacheIdentifier the unique cache identifier to use for finding the beacon in the cache.
     * @return the found beacon or nil.
     */
    public BCBeaconInternal findBeaconByCacheId(String cacheIdentifier) {
        if (StringUtils.isBlank(cacheIdentifier)) {
            return null;
        }

        return (BCBeaconInternal)beaconsByCacheId.get(cacheIdentifier);
    }

    /**
     * Tries to find an identifier that can be used to look up a beacon object in the in-memory cache.
     *
     * @param deviceBeacon the device beacon that might have previously been discovered.
     * @return a cache identifier or null.
     */
    public String findCacheIdentifier(BCBeaconInternal deviceBeacon) {
        if (deviceBeacon == null) {
            return null;
        }

        // Identifiers are tried in a fixed order, and a blank hit counts as a miss: Bluetooth
        // address, iBeacon key, Eddystone uid, serial number, then peripheral identifier.
        String tmpCacheIdentifier = null;

        if (!StringUtils.isBlank(deviceBeacon.getBluetoothAddress())) {
            tmpCacheIdentifier = (String)cacheIdByBluetoothAddress.get(deviceBeacon.getBluetoothAddress());
        }

        if (StringUtils.isBlank(tmpCacheIdentifier) && !StringUtils.isBlank(deviceBeacon.getIBeaconKey())) {
            tmpCacheIdentifier = (String)cacheIdByIBeaconKey.get(deviceBeacon.getIBeaconKey());
        }

        if (StringUtils.isBlank(tmpCacheIdentifier) && (deviceBeacon.getEddystone() != null) && !StringUtils.isBlank(deviceBeacon.getEddystone().getUid())) {
            tmpCacheIdentifier = (String)cacheIdByEddystoneUid.get(deviceBeacon.getEddystone().getUid());
        }

        if (StringUtils.isBlank(tmpCacheIdentifier) && !StringUtils.isBlank(deviceBeacon.getSerialNumber())) {
            tmpCacheIdentifier = (String)cacheIdBySerialNumber.get(deviceBeacon.getSerialNumber());
        }

        if (StringUtils.isBlank(tmpCacheIdentifier) && !StringUtils.isBlank(deviceBeacon.getPeripheralIdentifier())) {
            tmpCacheIdentifier = (String)cacheIdByPeripheralId.get(deviceBeacon.getPeripheralIdentifier());
        }

        return tmpCacheIdentifier;
    }

    /**
     * Tells the system to begin the discovery of beacons.
     */
    public void startDiscoveringBeacons() {
        if (!isCachingEnabled()) {
            Log.less("BCBeaconManagerInternal", "startDiscoveringBeacons");

            // The ranger starts only if Bluetooth is on now; startRanging can start it later.
            if (isBluetoothEnabled()) {
                rangingTracker.start();
            }

            // Stored state is loaded before the full-sync check, so isFullSyncDue sees the
            // persisted last sync time.
            loadCacheState();
            setDiscovering(true);

            if (isFullSyncDue()) {
                syncService.queueAllBeacons(null);
            }
        }
    }

    /**
     * Tells the beacon ranger that scanning stopped for an observer.
     *
     * @param observerId the observer identifier. If set to null or empty, the call is ignored.
     * @param timeout    the timeout in milliseconds.
     */
    public void stopBeaconTimer(final String observerId, final long timeout) {
        if (!StringUtils.isBlank(observerId)) {
            rangingTracker.didStopScanning(observerId, timeout);
        }
    }

    /**
     * Tries to find a beacon with a specified Bluetooth address in the in-memory cache.
     *
     * @param bluetoothAddress the Bluetooth address.
     * @return the found beacon or nil.
     */
    public BCBeaconInternal findBeaconByBluetoothAddress(String bluetoothAddress) {
        if (StringUtils.isBlank(bluetoothAddress)) {
            return null;
        }

        final String tmpCacheIdentifier = (String) cacheIdByBluetoothAddress.get(bluetoothAddress);

        return (tmpCacheIdentifier != null) ? (BCBeaconInternal)beaconsByCacheId.get(tmpCacheIdentifier) : null;
    }

    /**
     * Tells the system to end the discovery of beacons and clears the cache.
     */
    public void stopDiscoveringBeacons() {
        if (!isCachingEnabled()) {
            return;
        }

        setDiscovering(false);
        rangingTracker.stop();
        // Only in-memory state is cleared; stored beacons and sync states remain, and
        // loadCacheState reads the states again on the next start.
        beaconsByCacheId.clear();
        cacheIdByIBeaconKey.clear();
        cacheIdByBluetoothAddress.clear();
        cacheIdByEddystoneUid.clear();
        cacheIdByPeripheralId.clear();
        cacheIdBySerialNumber.clear();
        syncInfoBySite.clear();
        syncInfoById.clear();
        syncInfo = new SyncState();
        beaconSyncCache.clear();

        proximityUuidEnabled.clear();
        adDataStats.clear();

        setDiscovering(false);
        Log.less("BCBeaconManagerInternal", "Stopped discovering beacons.");

        // Observers are told through onDiscoveryStopped once everything is cleared.
        for (final ScanEventAdapter observer : (Collection<ScanEventAdapter>) observers.values()) {
            observer.onDiscoveryStopped();
        }
    }

    /**
     * Tries to find a beacon with a specified iBeacon key in the in-memory cache.
     *
     * @param iBeaconKey the iBeacon key.
     * @return the found beacon or nil.
     */
    public BCBeaconInternal findBeaconByIBeaconKey(String iBeaconKey) {
        if (StringUtils.isBlank(iBeaconKey)) {
            return null;
        }

        String tmpCacheIdentifier = (String) cacheIdByIBeaconKey.get(iBeaconKey);

        return (tmpCacheIdentifier != null) ? (BCBeaconInternal)beaconsByCacheId.get(tmpCacheIdentifier) : null;
    }

    /**
     * Determines whether Bluetooth is available and enabled on the device.
     *
     * @return true, if Bluetooth is enabled.
     */
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false;
        }

        return adapter.isEnabled();
    }

    /**
     * Tries to find a beacon with a specified Eddystone uid in the in-memory cache.
     *
     * @param eddystoneUid the Eddystone uid.
     * @return the found beacon or nil.
     */
    public BCBeaconInternal findBeaconByEddystoneUid(String eddystoneUid) {
        // Only uids of exactly 32 characters are looked up; any other length returns null even if
        // indexed.
        if (!StringUtils.isBlank(eddystoneUid) && (eddystoneUid.length() == 32)) {
            String tmpCacheIdentifier = (String)cacheIdByEddystoneUid.get(eddystoneUid);

            if (tmpCacheIdentifier != null) {
                return (BCBeaconInternal)beaconsByCacheId.get(tmpCacheIdentifier);
            }
        }

        return null;
    }

    /**
     * Tells the system to begin monitoring the namespace region.
     */
    public void startMonitoringNamespace() {
        startMonitoringRegion(getNamespaceRegion());
    }

    /**
     * Tries to find a cached beacon by looking up by serial number.
     *
     * @param serialNumber the serial number of the beacon to find in the cache.
     * @return the found beacon or nil.
     */
    public BCBeaconInternal findBeaconBySerialNumber(String serialNumber) {
        if (StringUtils.isBlank(serialNumber)) {
            return null;
        }

        final String tmpCacheIdentifier = (String) cacheIdBySerialNumber.get(serialNumber);

        return (tmpCacheIdentifier != null) ? (BCBeaconInternal)beaconsByCacheId.get(tmpCacheIdentifier) : null;
    }

    /**
     * Tells the system to stop monitoring the namespace region.
     */
    public void stopMonitoringNamespace() {
        stopMonitoringRegion(getNamespaceRegion());
    }

    /**
     * Tells the system to start updating the cache whenever the delegate receives ranging events.
     */
    public void enableCaching() {
        setScanning(true);
    }

    /**
     * Requests a refresh of the app's beacons or, if none is due, of a site's beacons.
     *
     * @param siteId the site identifier. If null or empty, nothing is requested.
     */
    public void requestBeaconRefresh(String siteId) {
        // A blank siteId requests nothing, not even an app refresh.
        if (StringUtils.isBlank(siteId)) {
            return;
        }

        // An app refresh, when due, takes the place of the site refresh.
        if (syncCacheForApp()) {
            return;
        }

        syncSiteIfNeeded(siteId);
    }

    /**
     * Tells the system to stop updating the cache whenever the delegate receives new ranging events.
     */
    public void disableCaching() {
        setScanning(false);
    }

    /**
     * Removes a site's beacons from the in-memory cache.
     *
     * @param siteId the site identifier.
     */
    public void removeBeaconsForSite(String siteId) {
        if (StringUtils.isBlank(siteId)) {
            return;
        }

        removeBeacons(BeaconListFilters.filterBySiteId(getAllBeacons(), siteId));
    }

    /**
     * Gets a list of all the beacons cached.
     *
     * @return All the beacons cached.
     */
    public List getAllBeacons() {
        // This is a snapshot list, but the beacon objects in it are the live cached entries.
        List results = new ArrayList();
        results.addAll(beaconsByCacheId.values());
        return results;
    }

    /**
     * Determines whether a sync of a specified site is due.
     *
     * @param siteID the site identifier to check.
     * @return true if a site should be synced, otherwise false.
     */
    public boolean isSiteSyncDue(String siteID) {
        SyncState info = (SyncState) syncInfoBySite.get(siteID);
        // 86,400,000 ms is 24 hours; an unknown site is due whenever site caching is on.
        return this.isRegionSyncEnabled() && ((info == null) || info.isLastSyncOlderThan(86400000L));
    }

    /**
     * Tells the system to reset the state of all beacons that are cached, as well as all beacons that are in local storage.
     */
    public void resetAllBeacons() {
        // getAllBeacons returns a copy, so removing cache entries inside the loop does not affect
        // the iteration. Each beacon is removed from storage as well as memory.
        for (final BCBeaconInternal beacon : (List<BCBeaconInternal>)getAllBeacons()) {
            if (getCacheStore() != null) {
                getCacheStore().removeBeacon(beacon);
            }

            removeBeaconFromCache(beacon);
        }

        // Sync states are reset in memory and storage after the beacons are gone, and the request
        // manager is reset last.
        resetCacheState();
        ServiceLocator.getInstance().getRequestManager().clearCache();
    }

    /**
     * Determines whether a refresh check of a specified site is due.
     *
     * @param siteID the site identifier to check.
     * @return true if the site has no sync information or was last checked more than five minutes ago.
     */
    public boolean isSiteRefreshDue(String siteID) {
        SyncState info = (SyncState) syncInfoBySite.get(siteID);
        // 300,000 ms is 5 minutes.
        return (info == null) || info.isLastCheckOlderThan(300000L);
    }

    /**
     * Starts the beacon ranger.
     */
    public void startRanging() {
        rangingTracker.start();
    }

    /**
     * Stops the beacon ranger.
     */
    public void stopRanging() {
        rangingTracker.stop();
    }

    /**
     * Starts the beacon command queue when the API is in use.
     */
    public void startCommandQueue() {
        // Without API use, the queue is neither started nor stopped.
        if (!ServiceLocator.getInstance().getSettings().useApi()) {
            return;
        }

        if (commandQueue != null) {
            commandQueue.start();
        }
    }

    /**
     * Stops the beacon command queue when the API is in use.
     */
    public void stopCommandQueue() {
        if (!ServiceLocator.getInstance().getSettings().useApi()) {
            return;
        }

        if (commandQueue != null) {
            commandQueue.stop();
        }
    }

    /**
     * Cancels the current beacon command.
     */
    public void cancelRunning() {
        if (commandQueue == null) {
            return;
        }

        commandQueue.cancelCommand();
    }

    /**
     * Clears the beacon command queue.
     */
    public void cancelAll() {
        if (commandQueue == null) {
            return;
        }

        commandQueue.clearQueue();
    }

    /**
     * Indicates whether all beacons for the app are cached and the last full sync is older than 24 hours.
     *
     * @return true if app-wide caching is enabled and the last sync is older than 24 hours, otherwise false.
     */
    public boolean isCacheFresh() {
        // True when app-wide caching is on and the last full sync is over 86,400,000 ms (24 hours)
        // old. isCacheValid and isFullSyncDue both build on this.
        return isRefreshEnabled() && syncInfo.isLastSyncOlderThan(86400000L);
    }

    /**
     * Indicates whether the local cache store has valid data that needs to be refreshed or not.
     *
     * @return true if the cache data needs to be refreshed, otherwise false.
     */
    public boolean isCacheValid() {
        final long refreshInterval = ServiceLocator.getInstance().getSettings().getCacheRefreshInterval();
        // Also requires the last check to be older than the configured refresh interval.
        return isCacheFresh() && syncInfo.isLastCheckOlderThan(refreshInterval);
    }

    /**
     * Indicates whether a full cache synchronization is due or not.
     *
     * @return true if a full synchronization is needed, otherwise false.
     */
    public boolean isFullSyncDue() {
        // 604,800,000 ms is 7 days; this can hold only once isCacheFresh also holds.
        return isCacheFresh() && syncInfo.isLastSyncOlderThan(604800000L);
    }

    /**
     * Requests a cache refresh if a refresh is considered due.
     *
     * @see #isCacheRefreshDue
     */
    public void refreshCacheIfNeeded() {
        if (isCacheRefreshDue()) {
            syncService.queueAllBeacons(syncInfo.getLastRefresh());
        }
    }

    /**
     * Gets the date the app's beacons were last checked (Read-only).
     *
     * @return the date of the last check.
     */
    public Date getLastSyncDate() {
        return syncInfo.getLastCheck();
    }

    @Override
    public void onOptionsChanged() {
        // Only the crowd-source switch follows settings changes here; the other settings are read
        // where they are used.
        cachingEnabled = ServiceLocator.getInstance().getSettings().crowdSourceBeaconUpdates();
    }
}

/*
 * Keeps an in-memory cache of sites keyed by site ID and turns beacon events into site entry,
 * exit, caching and sync notifications. Ranged beacons arrive through an observer registered with
 * the handler; they are grouped by site ID, their serials are recorded per site, and each cached
 * site's activity monitor may move to the inside state. Lost beacons reported through the
 * device-info listener remove serials, and an inside site whose serial set empties is exited.
 * Cached and synced beacon lists create or restore sites, and server sync results are merged
 * through cacheSite, which also writes storage and notifies the MicroLocationCallback listeners
 * and the cache listener. The last-sync and last-modified timestamps, each under its own lock, let
 * refreshSite decide whether to queue one site or all sites for a sync.
 */
package com.valtenor.sdk;

import android.content.Intent;
import android.location.Location;

import com.valtenor.sdk.BCBeacon.BCProximity;
import com.valtenor.sdk.BCBeacon.BCSyncStatus;
import com.valtenor.sdk.BCInternalDefinitions.BCCachingStatus;
import com.valtenor.sdk.BCLog.Log;
import com.valtenor.sdk.BCSite.BCSiteState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

class SiteManager {
    /**
     * Lock for lastSyncDate; getLastSyncDate and setLastSyncDate both synchronize on it.
     */
    private final Object syncLock;
    /**
     * Separate lock for lastModifiedDate, so the two timestamps are read and written independently
     * of each other.
     */
    private final Object modifiedLock;
    /**
     * Site ID to BCSiteInternal, a ConcurrentHashMap set in the constructor. The stored objects
     * are the ones cacheSite and updateSyncStatus change in place; copyCachedSites hands out the
     * result of each site's copy() instead of these objects.
     */
    Map cachedSites;
    /**
     * Site ID to BCSiteActivityMonitor. getActivityMonitor creates an entry the first time a
     * cached site is ranged. The monitor's inside state drives the entry and exit checks and
     * getNearbySites.
     */
    Map activityMonitors;
    /**
     * Observer object to MicroLocationCallback. Because this is a WeakHashMap, an entry can
     * disappear once its observer key is no longer strongly reachable. Every access synchronizes
     * on the map, and each notification copies the values first, so callbacks run outside the
     * lock.
     */
    WeakHashMap listeners;
    /**
     * Single listener that receives each cached site's ranged beacons on every ranging pass; null
     * means no listener.
     */
    SiteUpdateListener rangeListener;
    /**
     * Single listener for site entry, exit, sync and restore events; every use is guarded by a
     * null check.
     */
    SiteCacheListener cacheListener;
    /**
     * Site ID to the set of beacon serials ranged for that site, with a null ID stored under an
     * empty key. Updates and exit checks synchronize on this map itself.
     */
    private Map siteBeaconSerials;
    /**
     * Read and written only under syncLock. A null value makes isSyncDue true.
     */
    private volatile Date lastSyncDate;
    /**
     * Read and written only under modifiedLock. Passed to queueAllSites as the point from which to
     * sync.
     */
    private volatile Date lastModifiedDate;
    /**
     * Held weakly, so getStorage returns null before setStorage is called or once the storage
     * object has been collected.
     */
    private WeakReference storageRef;
    /**
     * Registered with the handler in the constructor; all ranging, caching and sync input enters
     * through it.
     */
    private ScanEventAdapter beaconCallback;
    /**
     * Registered with the device info. Only onItemsRemoved does work here, turning lost beacons
     * into exit checks.
     */
    private ListListener syncCallback;
    /**
     * Registered with the service only when no service context exists at construction time.
     */
    private IValteNorSDKServiceCallback serviceCallback;
    private LocationClient locationProvider;

    /**
     * Builds the three callback objects first, then the maps, and registers the observers last.
     */
    public SiteManager() {
        syncLock = new Object();
        modifiedLock = new Object();
        beaconCallback = new ScanEventAdapter() {
            @Override
            public void onDiscoveryStopped() {
                // Stopping discovery drops the cache and both timestamps, so the next refresh sees no
                // lastSyncDate and treats a sync as due.
                cachedSites.clear();
                // The cache and both timestamps are dropped, so hasSynced then depends only on the
                // persisted setting, and isSyncDue is true.
                clearTimestamps();
                // Registers syncCallback with the device info again, under the same class-name key
                // the constructor uses.
                ServiceLocator.getInstance().getDeviceInfo().addListener(SiteManager.this.getClass().getName(), SiteManager.this.syncCallback);
            }

            @Override
            public void onValteNorBeaconsRanged(List list) {
                Log.d("BCSiteManagerInternal", "ranged %d beacons", list.size());
                // Ranged beacons go through three phases: per-site entry handling, clearing the
                // beacon list of every monitor whose site was not ranged, and one onDidRangeSites
                // call to the listeners.
                if (list != null && list.size() > 0) {
                    // Beacons with a null site ID share one group under an empty key; sites are
                    // looked up by each group's key.
                    java.util.Map groupedBeacons = groupBeaconsBySite(list);
                    List enteringSites = new ArrayList();
                    if (groupedBeacons.size() > 0) {
                        java.util.Iterator groupedBeaconsIterator = groupedBeacons.entrySet().iterator();

                        // Equivalent to a plain while-hasNext loop over the site groups.
                        do {
                            if (!groupedBeaconsIterator.hasNext()) {
                                break;
                            }

                            java.util.Map.Entry groupedBeacon = (java.util.Map.Entry) groupedBeaconsIterator.next();
                            String thisSiteID = (String) groupedBeacon.getKey();
                            List groupedRangedList = (List) groupedBeacon.getValue();
                            // Serials are recorded for every group, even when the site is not
                            // cached, so later lost-beacon reports can be matched against them.
                            addBeaconSerials(thisSiteID, groupedRangedList);
                            BCSiteInternal currentSite = getCachedSite(thisSiteID);
                            if (currentSite != null) {
                                // enteringSites collects every cached site ranged in this pass,
                                // whether or not it is newly entered, and is what onDidRangeSites
                                // receives.
                                enteringSites.add(currentSite);
                                BCSiteActivityMonitor activityMonitor = getActivityMonitor(currentSite);
                                // The entry check runs only while the site is not inside, so enter
                                // callbacks fire once per stay until exitSite resets the state.
                                if (activityMonitor.getSiteState() != BCSiteState.BC_SITE_STATE_INSIDE) {
                                    // a site is only entered once at least one ranged beacon has a known proximity
                                    boolean hasAllUnknownProximity = true;

                                    // Stops at the first beacon with a known proximity. For
                                    // example, [UNKNOWN, NEAR] enters the site, while [UNKNOWN,
                                    // UNKNOWN] leaves it outside for now.
                                    for (Iterator it = groupedRangedList.iterator(); it.hasNext(); ) {
                                        BCBeacon beacon = (BCBeacon) it.next();
                                        if (beacon.getProximity() != BCProximity.BC_PROXIMITY_UNKNOWN) {
                                            hasAllUnknownProximity = false;
                                            break;
                                        }
                                    }

                                    if (!hasAllUnknownProximity) {
                                        Log.d("BCSiteManagerInternal", "Did ENTER site " + currentSite.getName() + ":" + currentSite.getSiteID());
                                        activityMonitor.enteredSite();
                                        // Paired with the stopScanning call in exitSite.
                                        ValteNorSDKService.startScanning();
                                        List siteManagerListeners;
                                        // The values are copied under the lock so that callbacks
                                        // run unlocked and may add or remove listeners without a
                                        // ConcurrentModificationException.
                                        synchronized (listeners) {
                                            siteManagerListeners = new ArrayList(listeners.values());
                                        }
                                        for (MicroLocationCallback callback : (List<MicroLocationCallback>) siteManagerListeners) {
                                            if (callback != null) {
                                                callback.onDidEnterSite(currentSite);
                                            }
                                        }
                                        if (SiteManager.this.cacheListener != null) {
                                            SiteManager.this.cacheListener.onSiteEntered(currentSite);
                                        }
                                    }
                                }

                                // The monitor gets this pass's beacons even when the site was not
                                // entered.
                                activityMonitor.setRangedBeacons(groupedRangedList);
                                if (SiteManager.this.rangeListener != null) {
                                    SiteManager.this.rangeListener.onSiteUpdated(currentSite, groupedRangedList);
                                }

                                // Each ranged cached site goes through refreshSite, which may
                                // queue that site or, when a sync is due, all sites.
                                refreshSite(currentSite);
                            }
                        } while (true);
                    }

                    // Monitors of sites missing from this pass get an empty beacon list. Their
                    // state is not changed here; exits come only from checkSitesExited.
                    Iterator monitorIterator = activityMonitors.values().iterator();

                    while (monitorIterator.hasNext()) {
                        BCSiteActivityMonitor monitor = (BCSiteActivityMonitor) monitorIterator.next();
                        if (groupedBeacons.get(monitor.getSiteID()) == null) {
                            monitor.setRangedBeacons(new ArrayList());
                        }
                    }

                    if (groupedBeacons.size() > 0) {
                        List rangedListeners;
                        synchronized (listeners) {
                            rangedListeners = new ArrayList(listeners.values());
                        }

                        for (MicroLocationCallback callback : (List<MicroLocationCallback>) rangedListeners) {
                            if (callback != null) {
                                callback.onDidRangeSites(enteringSites, groupedBeacons);
                            }
                        }
                    }
                }

            }

            @Override
            public void onBeaconsCached(List cachedBeacons) {
                if (cachedBeacons != null && cachedBeacons.size() > 0) {
                    SiteManager.this.processBeacons(cachedBeacons);
                }

            }

            @Override
            public void onBeaconsSynced(List syncedBeacons) {
                if (syncedBeacons != null && syncedBeacons.size() > 0) {
                    SiteManager.this.processBeacons(syncedBeacons);
                }

            }
        };
        syncCallback = new ListListener() {
            @Override
            public void onItemsAdded(List newBeacons) {
            }

            @Override
            public boolean hasItems() {
                return false;
            }

            @Override
            public void onItemsRemoved(List lostBeacons) {
                // Beacons without a serial number are skipped, since the serial sets contain only
                // recorded serials.
                List lostBeaconSerials = new ArrayList();

                for (Iterator lostBeaconIterator = lostBeacons.iterator(); lostBeaconIterator.hasNext(); ) {
                    BCBeacon lostBeacon = (BCBeacon) lostBeaconIterator.next();
                    if (lostBeacon.getSerialNumber() != null) {
                        lostBeaconSerials.add(lostBeacon.getSerialNumber());
                    }
                }

                SiteManager.this.checkSitesExited(lostBeaconSerials);
            }
        };
        serviceCallback = new IValteNorSDKServiceCallback() {
            @Override
            public void onDidStartService() {
                Log.d("BCSiteManagerInternal", "onDidStartService");
                // Reached when the service starts after this manager was built.
                SiteManager.this.onServiceReady();
            }

            @Override
            public void onDidStopService() {
            }

            @Override
            public void onDidFailWithError(BCError errorMessage) {
            }

            @Override
            public void onScanStart(String scanId, long timestamp) {
            }

            @Override
            public void onScanResult(String responseString) {
            }

            @Override
            public void onScanStop(String scanId, long endTimestamp) {
            }
        };
        cachedSites = new ConcurrentHashMap();
        activityMonitors = new ConcurrentHashMap();
        siteBeaconSerials = new ConcurrentHashMap();
        listeners = new WeakHashMap();
        locationProvider = ServiceLocator.getInstance().getLocationClient();
        ServiceLocator.getInstance().getHandler().addObserver(getClass().getName(), beaconCallback);
        ServiceLocator.getInstance().getDeviceInfo().addListener(getClass().getName(), syncCallback);
        // With no service context yet, onServiceReady waits for onDidStartService; otherwise it is
        // called at once.
        if (ValteNorSDKService.getServiceContext() == null) {
            ValteNorSDKService.registerServiceCallback(getClass().getName(), serviceCallback);
        } else {
            onServiceReady();
        }

    }

    /**
     * Has an empty body. It is reached either from the constructor or from onDidStartService.
     */
    final void onServiceReady() {
    }

    /**
     * Called from checkSitesExited once an inside site has lost all its recorded serials. It
     * mirrors the entry steps in reverse: the monitor state changes, scanning stops, and
     * onDidExitSite and onSiteExited are sent.
     */
    private void exitSite(BCSiteActivityMonitor activityMonitor, BCSiteInternal currentSite) {
        Log.d("BCSiteManagerInternal", "Did EXIT site %s:%s", currentSite.getName(), currentSite.getSiteID());
        activityMonitor.exitedSite();
        ValteNorSDKService.stopScanning();
        List siteManagerListeners;
        synchronized (listeners) {
            siteManagerListeners = new ArrayList(listeners.values());
        }

        for (MicroLocationCallback callback : (List<MicroLocationCallback>) siteManagerListeners) {
            if (callback != null) {
                callback.onDidExitSite(currentSite);
            }
        }

        if (cacheListener != null) {
            cacheListener.onSiteExited(currentSite);
        }

    }

    /**
     * Moves lastModifiedDate to the newest modifiedAt among the cached sites and the current
     * value, so it never moves backwards. For example, a stored 10:00 with sites at 09:00 and
     * 11:00 gives 11:00. lastSyncDate is always set to now.
     */
    private void updateTimestamps() {
        Date latestModifiedDate = getLastModifiedDate();

        for (Iterator i = copyCachedSites().iterator(); i.hasNext(); ) {
            BCSiteInternal site = (BCSiteInternal) i.next();
            // A positive difference means strictly later. Sites with a null modifiedAt are
            // ignored.
            if (site.getModifiedAt() != null && (latestModifiedDate == null || site.getModifiedAt().getTime() - latestModifiedDate.getTime() > 0L)) {
                latestModifiedDate = site.getModifiedAt();
            }
        }

        // With no stored date and no site dates, lastModifiedDate stays null.
        if (latestModifiedDate != null) {
            setLastModifiedDate(latestModifiedDate);
        }

        setLastSyncDate(new Date());
    }

    final void clearTimestamps() {
        setLastSyncDate(null);
        setLastModifiedDate(null);
    }

    @SneakyThrows
    public BCCachingStatus cacheSite(BCSiteInternal site, boolean overwrite) {
        if (site == null) {
            throw new Exception("Expected BCSiteInternal is null");
        } else if (!(site instanceof BCSiteInternal)) {
            throw new Exception("Expected an object of type BCSiteInternal, got " + site.getClass().getName());
        } else {
            // Stays SKIPPED only when the site already exists, overwrite is false, and the
            // incoming status is not SYNCED.
            BCCachingStatus cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED;
            BCSiteInternal cachedSite = getCachedSite(site.getSiteID());
            if (cachedSite == null) {
                cachedSites.put(site.getSiteID(), site);
                // cachedAt is stamped only on the first insert; later merges keep the original
                // time.
                site.setCachedAt(new Date());
                cachedSite = site;
                if (site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
                } else {
                    cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED;
                }

                if (ValteNorSDKService.getServiceContext() != null) {
                    // The broadcast action is the fixed action name joined to the app's package
                    // name with an underscore. No broadcast is sent while the service context is
                    // null.
                    Intent broadcastIntent = new Intent(String.format(Locale.US, "%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                    broadcastIntent.putExtra("ValteNorSDK_SITE", site);
                    ValteNorSDKService.getServiceContext().sendBroadcast(broadcastIntent);
                }
            } else if (overwrite || site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                // The cached object is kept and updated in place, so existing references to it
                // stay valid. The incoming site's beacons are then pointed at this cached object.
                cachedSite.copyApiPropertiesFromSite(site);
                if (site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    cachingStatus = BCCachingStatus.BC_CACHING_STATUS_SYNCED;
                } else {
                    cachingStatus = BCCachingStatus.BC_CACHING_STATUS_CACHED;
                }

                Iterator beaconIterator = site.getCachedBeacons().iterator();

                while (beaconIterator.hasNext()) {
                    ((BCBeaconInternal) beaconIterator.next()).setSite(cachedSite);
                }
            }

            // This runs for every outcome, including SKIPPED, so a skipped site still takes the
            // incoming sync status, and a syncedAt stamp when that status is SYNCED or
            // UNAUTHORIZED.
            updateSyncStatus(cachedSite, site.getSyncStatus());
            List siteManagerListeners;
            Iterator listenerIterator;
            MicroLocationCallback callback;
            if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SKIPPED) {
                return cachingStatus;
            } else {
                // Only synced outcomes are written to storage.
                if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    getStorage().replaceSite(cachedSite);
                }

                synchronized (listeners) {
                    siteManagerListeners = new ArrayList(listeners.values());
                }

                listenerIterator = siteManagerListeners.iterator();

                while (listenerIterator.hasNext()) {
                    callback = (MicroLocationCallback) listenerIterator.next();
                    if (callback != null) {
                        // CACHED_AND_SYNCED satisfies both checks, so such listeners receive
                        // onSitesCached and then onSitesSynced for the same site.
                        if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                            callback.onSitesCached(Arrays.asList(new BCSiteInternal[]{cachedSite}));
                        }

                        if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                            callback.onSitesSynced(Arrays.asList(new BCSiteInternal[]{cachedSite}));
                        }
                    }
                }

                // The cache listener hears only synced outcomes, not plain caching.
                if (cacheListener != null) {
                    if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        cacheListener.onSitesSynced(Arrays.asList(new BCSiteInternal[]{cachedSite}));
                    }
                }

                return cachingStatus;
            }
        }
    }

    public BCSiteInternal getCachedSite(String siteID) {
        // A blank ID returns null without a map lookup.
        return !StringUtils.isBlank(siteID) ? (BCSiteInternal) cachedSites.get(siteID) : null;
    }

    public SiteManager setStorage(LocalStorageManager localStorage) {
        // Returns this so the call can be chained after construction.
        this.storageRef = new WeakReference(localStorage);
        return this;
    }

    public Date getLastSyncDate() {
        synchronized (syncLock) {
            return lastSyncDate;
        }
    }

    /**
     * Returns the union of cached sites within radiusInMeters of the last known location and sites
     * whose monitor is inside and that are synced or restored. The list is sorted by distance
     * before being put into the set.
     */
    public Set getNearbySites(double radiusInMeters) {
        Location loc = locationProvider.getLastLocation();
        List cachedSites = copyCachedSites();
        List nearbySites = new ArrayList();
        List radiusSites;
        // With no location or an empty cache, only the inside sites from the loop below are
        // included.
        if (loc != null && cachedSites.size() > 0) {
            radiusSites = BeaconListFilters.filterByRadius(cachedSites, loc, radiusInMeters);
            if (radiusSites.size() > 0) {
                nearbySites.addAll(radiusSites);
            }
        }
        Iterator monitorIterator = activityMonitors.values().iterator();
        while (monitorIterator.hasNext()) {
            BCSiteActivityMonitor activityMonitor = (BCSiteActivityMonitor) monitorIterator.next();
            if (activityMonitor.getSiteState() == BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSiteInternal currentSite = this.getCachedSite(activityMonitor.getSiteID());
                // The contains check keeps a site that was already found by radius from being
                // added twice.
                if (currentSite != null && currentSite.isSyncedOrRestored() && !nearbySites.contains(currentSite)) {
                    nearbySites.add(currentSite);
                }
            }
        }
        radiusSites = BeaconListFilters.sortByDistance(nearbySites, loc, true);
        return new HashSet(radiusSites);
    }

    public Set getSitesByIds(Set siteIDs) {
        // A null or empty input gives an empty set, and IDs with no cached site are dropped.
        if (siteIDs != null && siteIDs.size() > 0) {
            Set sites = new HashSet();
            Iterator iterator = siteIDs.iterator();

            while (iterator.hasNext()) {
                String siteID = (String) iterator.next();
                BCSiteInternal site = this.getCachedSite(siteID);
                if (site != null) {
                    sites.add(site);
                }
            }

            return sites;
        } else {
            return new HashSet();
        }
    }

    /**
     * Reports UNKNOWN when the site has no monitor yet, meaning it was never ranged while cached;
     * otherwise it reports the monitor's current state to every listener.
     */
    public void notifySiteState(BCSite site) {
        BCSiteActivityMonitor monitor = (BCSiteActivityMonitor) activityMonitors.get(site.getSiteID());
        BCSiteState state = BCSiteState.BC_SITE_STATE_UNKNOWN;
        if (monitor != null) {
            state = monitor.getSiteState();
        }

        List siteManagerListeners;
        synchronized (listeners) {
            siteManagerListeners = new ArrayList(listeners.values());
        }

        for (MicroLocationCallback callback : (List<MicroLocationCallback>) siteManagerListeners) {
            if (callback != null) {
                callback.onDidDetermineState(state, site);
            }
        }

    }

    /**
     * Removal clears both timestamps, so the next refreshSite finds a sync due. The broadcast
     * carries only the site ID.
     */
    public void removeCachedSite(BCSiteInternal site) {
        if (cachedSites.get(site.getSiteID()) != null) {
            cachedSites.remove(site.getSiteID());
            clearTimestamps();
            if (ValteNorSDKService.getServiceContext() != null) {
                Intent broadcastIntent = new Intent(String.format(Locale.US, "%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                broadcastIntent.putExtra("ValteNorSDK_SITE_ID", site.getSiteID());
                ValteNorSDKService.getServiceContext().sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Does nothing unless caching is enabled. On HTTP 200, each site is cached without overwrite;
     * a failure on one site is logged and the rest continue, and listeners get one aggregated
     * onSitesCached and onSitesSynced call. Some error codes instead mark the requested site as
     * unauthorized.
     */
    public void cacheSitesFromSyncResult(BCSiteSyncResult syncResult) {
        List updatedSites = new ArrayList();
        List syncedSites = new ArrayList();
        if (!ServiceLocator.getInstance().getHandler().isCachingEnabled()) {
            Log.d("BCSiteManagerInternal", "cacheSitesFromSyncResult when isDiscoveringBeacons() returns false.");
        } else {
            Log.d("BCSiteManagerInternal", String.format("Sync result %d with %d sites for siteID: %s", syncResult.getHttpStatusCode(), syncResult.getSites().size(), syncResult.getSiteID()));
            if (syncResult.getHttpStatusCode() == 200) {
                Iterator i = syncResult.getSites().iterator();

                while (i.hasNext()) {
                    BCSiteInternal siteObj = (BCSiteInternal) i.next();

                    try {
                        BCInternalDefinitions.BCCachingStatus cachingStatus = this.cacheSiteOnce(siteObj);
                        if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                            // updatedSites collects the incoming objects, while syncedSites below
                            // collects the cached objects that received their properties.
                            updatedSites.add(siteObj);
                        }

                        if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                            BCSiteInternal cachedSite = this.getCachedSite(siteObj.getSiteID());
                            syncedSites.add(cachedSite);
                        }
                    } catch (Exception e) {
                        Log.e("BCSiteManagerInternal", e.toString());
                    }
                }

                // Timestamps move only when the result covers the latest data for the app;
                // otherwise isSyncDue is unaffected.
                if (syncResult.isIncludingLatestForApp()) {
                    this.updateTimestamps();
                }

                List siteManagerListeners;
                synchronized (listeners) {
                    siteManagerListeners = new ArrayList(listeners.values());
                }

                Iterator listenerIterator = siteManagerListeners.iterator();

                while (listenerIterator.hasNext()) {
                    MicroLocationCallback callback = (MicroLocationCallback) listenerIterator.next();
                    if (callback != null) {
                        if (updatedSites.size() > 0) {
                            callback.onSitesCached(updatedSites);
                        }

                        if (syncedSites.size() > 0) {
                            callback.onSitesSynced(syncedSites);
                        }
                    }
                }

                if (cacheListener != null && syncedSites.size() > 0) {
                    cacheListener.onSitesSynced(syncedSites);
                }

            } else {
                // For 400, 401, 403, 404 or any 5xx code, the single requested site becomes
                // UNAUTHORIZED, and updateSyncStatus stamps syncedAt, so isSiteStale stays false
                // until the refresh interval passes. Other codes, such as 304 or 429, leave the
                // site untouched.
                if (syncResult.getHttpStatusCode() == 400 || syncResult.getHttpStatusCode() == 401 || syncResult.getHttpStatusCode() == 403 || syncResult.getHttpStatusCode() == 404 || syncResult.getHttpStatusCode() >= 500) {
                    BCSiteInternal cachedSite = this.getCachedSite(syncResult.getSiteID());
                    if (cachedSite != null) {
                        this.updateSyncStatus(cachedSite, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                }

            }
        }
    }

    public void setRangeListener(SiteUpdateListener listener) {
        // Replaces any previous range listener; there is only one.
        rangeListener = listener;
    }

    public void setCacheListener(SiteCacheListener listener) {
        cacheListener = listener;
    }

    /**
     * Keyed by the observer that was passed to addListener.
     */
    public void removeListener(Object observer) {
        synchronized (listeners) {
            listeners.remove(observer);
        }

    }

    public void addListener(Object observer, MicroLocationCallback callback) {
        synchronized (listeners) {
            // Adding the same observer again replaces its callback rather than adding a second
            // one.
            listeners.put(observer, callback);
        }

    }

    public BCCachingStatus cacheSiteOnce(BCSiteInternal site) {
        // Without overwrite, an existing cached site is changed only by data whose status is
        // SYNCED.
        return cacheSite(site, false);
    }

    public Date getLastModifiedDate() {
        synchronized (modifiedLock) {
            return lastModifiedDate;
        }
    }

    public boolean isSiteStale(String siteID) {
        BCSiteInternal cachedSite = getCachedSite(siteID);
        // A site is stale if it is not cached, has never been stamped, or was stamped longer ago
        // than the refresh interval, counted in milliseconds. For example, with a 3600000
        // interval, a site synced two hours ago is stale.
        return cachedSite == null || cachedSite.getSyncedAt() == null || System.currentTimeMillis() - cachedSite.getSyncedAt().getTime() > ServiceLocator.getInstance().getSettings().getCacheRefreshInterval();
    }

    public List copyCachedSites() {
        List sites = new ArrayList();
        Iterator siteIterator = cachedSites.values().iterator();

        while (siteIterator.hasNext()) {
            BCSiteInternal site = (BCSiteInternal) siteIterator.next();
            // Callers get the result of copy() for each site, not the map's own objects.
            sites.add(site.copy());
        }

        return sites;
    }

    public void clearCache() {
        List sites = copyCachedSites();
        // Without storage, only the in-memory cache and the timestamps are cleared.
        if (null != this.getStorage()) {
            Iterator siteIterator = sites.iterator();

            while (siteIterator.hasNext()) {
                BCSiteInternal eachSite = (BCSiteInternal) siteIterator.next();
                this.getStorage().removeSite(eachSite);
            }

            this.getStorage().removeCacheStates(3);
        }

        // Both timestamps are cleared along with the sites, so isSyncDue becomes true.
        cachedSites.clear();
        clearTimestamps();
    }

    public boolean hasSynced() {
        // The persisted setting keeps this true when lastSyncDate is null, for example after
        // clearTimestamps. refreshSite then takes the all-sites path with a null modified date.
        return null != getLastSyncDate() || ServiceLocator.getInstance().getSettings().hasSyncedBefore();
    }

    public boolean isSyncDue() {
        // For example, with an interval of 3600000 ms and a last sync 90 minutes ago, a sync is
        // due; after 30 minutes it is not.
        return getLastSyncDate() == null || System.currentTimeMillis() - getLastSyncDate().getTime() > ServiceLocator.getInstance().getSettings().getCacheRefreshInterval();
    }

    private void updateSyncStatus(BCSiteInternal site, BCSyncStatus syncStatus) {
        // Only a RESTORED to UNAUTHORIZED change causes a storage write here.
        boolean resynced = site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED && syncStatus == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;
        site.setSyncStatus(syncStatus);
        // RESTORED does not stamp syncedAt, so a restored site keeps its stored time for the
        // staleness checks.
        if (syncStatus == BCSyncStatus.BC_SYNC_STATUS_SYNCED || syncStatus == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            site.setSyncedAt(new Date());
        }

        if (resynced) {
            this.getStorage().replaceSite(site);
        }

    }

    private void addBeaconSerials(String siteID, List rangedBeacons) {
        // Uses the same lock as checkSitesExited, so serials are not added while a site's set is
        // being emptied.
        synchronized (siteBeaconSerials) {
            Set set = this.getBeaconSerials(siteID);
            Iterator i = rangedBeacons.iterator();

            // Serials only accumulate here; they are removed only when the device info reports
            // beacons as lost.
            while (i.hasNext()) {
                BCBeaconInternal beacon = (BCBeaconInternal) i.next();
                set.add(beacon.getSerialNumber());
            }

        }
    }

    private void setLastSyncDate(Date syncDate) {
        synchronized (syncLock) {
            lastSyncDate = syncDate;
        }
    }

    /**
     * Only beacons that are SYNCED or RESTORED and have a site ID count. A known site is linked to
     * its beacon and, if not SYNCED, refreshed once per batch. An unknown site is loaded from
     * storage or built from the beacon, then cached. Listeners hear about newly cached sites, and
     * the cache listener hears about restored ones.
     */
    private void processBeacons(List beacons) {
        ArrayList changedSites = new ArrayList();
        ArrayList restoredSites = new ArrayList();
        HashSet processedSiteIDs = new HashSet();
        Iterator iterator = beacons.iterator();

        while (iterator.hasNext()) {
            BCBeaconInternal iterBeacon = (BCBeaconInternal) iterator.next();
            if ((iterBeacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED || iterBeacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) && !StringUtils.isBlank(iterBeacon.getSiteID())) {
                BCSiteInternal site = this.getCachedSite(iterBeacon.getSiteID());
                if (site != null) {
                    // The beacon is re-pointed when it has no site or points at a different site
                    // ID.
                    if (iterBeacon.getSite() == null || !iterBeacon.getSite().getSiteID().equals(site.getSiteID())) {
                        iterBeacon.setSite(site);
                    }

                    // processedSiteIDs makes a repeated site in the same batch skip another
                    // refresh.
                    if (!processedSiteIDs.contains(iterBeacon.getSiteID()) && site.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                        this.refreshSite(site);
                    }
                } else {
                    // The stored copy is preferred, and loadStoredSite has already marked it
                    // RESTORED. Otherwise a minimal site with only the ID and the beacon's site
                    // name is cached.
                    BCSiteInternal cachableSite = this.loadStoredSite(iterBeacon.getSiteID());
                    if (cachableSite == null) {
                        cachableSite = new BCSiteInternal();
                        cachableSite.setSiteID(iterBeacon.getSiteID());
                        cachableSite.setName(iterBeacon.getSiteName());
                    } else {
                        restoredSites.add(cachableSite);
                    }

                    try {
                        BCCachingStatus cachingStatus = this.cacheSiteOnce(cachableSite);
                        if (cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED || cachingStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                            changedSites.add(cachableSite);
                            this.refreshSite(cachableSite);
                            // The beacon is linked only when caching reported CACHED or
                            // CACHED_AND_SYNCED.
                            iterBeacon.setSite(cachableSite);
                        }
                    } catch (Exception e) {
                        Log.e("BCSiteManagerInternal", e.toString());
                    }
                }

                // The ID is marked as processed even when caching failed, so later beacons of that
                // site in this batch take the path above only if the site is now cached.
                processedSiteIDs.add(iterBeacon.getSiteID());
            }
        }

        List siteManagerListeners;
        MicroLocationCallback callback;
        if (changedSites.size() > 0) {
            synchronized (listeners) {
                siteManagerListeners = new ArrayList(listeners.values());
            }

            for (Iterator listenerIterator = siteManagerListeners.iterator(); listenerIterator.hasNext(); ) {
                callback = (MicroLocationCallback) listenerIterator.next();
                if (callback != null) {
                    callback.onSitesCached(changedSites);
                }
            }
        }

        // restoredSites includes every site found in storage, whatever its caching outcome.
        if (restoredSites.size() > 0 && this.cacheListener != null) {
            this.cacheListener.onSitesRestored(restoredSites);
        }

    }

    /**
     * For example, beacons [A(s1), B(s1), C(no ID)] give {s1: [A, B], "": [C]}. A null or empty
     * list gives an empty map.
     */
    private Map groupBeaconsBySite(List beacons) {
        Map beaconGroup = new HashMap();
        if (beacons != null && beacons.size() > 0) {
            Iterator iterator = beacons.iterator();

            while (iterator.hasNext()) {
                BCBeaconInternal beaconObj = (BCBeaconInternal) iterator.next();
                String groupKey = beaconObj.getSiteID() == null ? "" : beaconObj.getSiteID();
                List currentGroup = (List) beaconGroup.get(groupKey);
                if (currentGroup != null) {
                    currentGroup.add(beaconObj);
                } else {
                    currentGroup = new ArrayList();
                    currentGroup.add(beaconObj);
                    beaconGroup.put(groupKey, currentGroup);
                }
            }
        }

        return beaconGroup;
    }

    /**
     * Once any sync has happened, a due sync becomes one sync of everything modified since
     * lastModifiedDate, and it replaces the per-site sync. If no sync is due, a per-site refresh
     * happens only when caching all beacons for a site is on. Before any sync at all, a stale site
     * is always synced on its own.
     */
    private void refreshSite(BCSite site) {
        // A null site is ignored.
        if (site != null) {
            if (hasSynced()) {
                if (isSyncDue()) {
                    // queueAllSites may receive null here when timestamps were cleared but the
                    // persisted setting still reports an earlier sync.
                    ServiceLocator.getInstance().getLocationProcessor().queueAllSites(getLastModifiedDate());
                    return;
                }

                if (!ServiceLocator.getInstance().getSettings().cacheAllBeaconsForSite()) {
                    return;
                }
            }

            // A site synced within the refresh interval is not queued again.
            if (isSiteStale(site.getSiteID())) {
                try {
                    // A failure to queue is logged and not rethrown, so the ranging or caching
                    // caller continues.
                    ServiceLocator.getInstance().getLocationProcessor().queueSite(site.getSiteID());
                } catch (Exception e) {
                    Log.e("BCSiteManagerInternal", e.toString());
                }
            }

        }
    }

    private void setLastModifiedDate(Date lastModifiedDate) {
        synchronized (modifiedLock) {
            this.lastModifiedDate = lastModifiedDate;
        }
    }

    private BCSiteActivityMonitor getActivityMonitor(BCSiteInternal site) {
        // The monitor is created lazily on first use and reused for the rest of the process.
        BCSiteActivityMonitor am = (BCSiteActivityMonitor) activityMonitors.get(site.getSiteID());
        if (am == null) {
            am = new BCSiteActivityMonitor(site.getSiteID());
            activityMonitors.put(site.getSiteID(), am);
        }

        return am;
    }

    /**
     * Returns null when there is no storage or no stored site, and also when the stored site has a
     * null ID. A site that is found is marked RESTORED before it is returned.
     */
    private BCSiteInternal loadStoredSite(String siteID) {
        BCSiteInternal site = null;
        if (this.getStorage() != null) {
            site = this.getStorage().findSiteBySiteID(siteID);
            if (site != null && site.getSiteID() != null) {
                this.updateSyncStatus(site, BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            } else {
                site = null;
            }
        }

        return site;
    }

    /**
     * Walks a snapshot of the monitor keys and handles only sites that are inside and cached. The
     * lost serials are removed from each site's set, and a set that becomes empty exits the site.
     * For example, {X, Y} minus [X] leaves {Y}, so the site stays; a later loss of [Y] empties the
     * set and exits it. exitSite, and so its listener callbacks, run while siteBeaconSerials is
     * locked.
     */
    private void checkSitesExited(List beaconSerialsToRemove) {
        Set activeSites = new HashSet(activityMonitors.keySet());
        synchronized (siteBeaconSerials) {
            Iterator iterator = activeSites.iterator();

            // The outer loop runs once; it returns as soon as the inner iteration ends.
            while (true) {
                while (iterator.hasNext()) {
                    String siteID = (String) iterator.next();
                    BCSiteActivityMonitor am = (BCSiteActivityMonitor) activityMonitors.get(siteID);
                    if (am.getSiteState() == BCSiteState.BC_SITE_STATE_INSIDE) {
                        BCSiteInternal cachedSite = getCachedSite(siteID);
                        if (cachedSite != null) {
                            Set serialsForSite = (Set) siteBeaconSerials.get(siteID);
                            Set matchingSerials = new HashSet();
                            Iterator serialIterator = serialsForSite.iterator();

                            while (serialIterator.hasNext()) {
                                String serialForSite = (String) serialIterator.next();
                                if (beaconSerialsToRemove.contains(serialForSite)) {
                                    matchingSerials.add(serialForSite);
                                }
                            }

                            // Matches are collected first and removed afterwards, so the set is
                            // not changed while it is being iterated.
                            serialsForSite.removeAll(matchingSerials);
                            if (serialsForSite.isEmpty()) {
                                exitSite(am, cachedSite);
                            }
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Maps a null ID to an empty key and creates the set on first use. Its only caller,
     * addBeaconSerials, already holds the siteBeaconSerials lock.
     */
    private Set getBeaconSerials(String siteID) {
        if (siteID == null) {
            siteID = "";
        }

        Set set = (Set) siteBeaconSerials.get(siteID);
        if (set == null) {
            set = new HashSet();
            siteBeaconSerials.put(siteID, set);
        }

        return set;
    }

    private LocalStorageManager getStorage() {
        // Null when no storage was set or the referenced storage object has been collected.
        return storageRef != null ? (LocalStorageManager) storageRef.get() : null;
    }
}

/*
 * Coordinates site monitoring, beacon ranging and micro location updates for any number of
 * registered callbacks, which are held in weak maps. Each site ID has a lazily created activity
 * monitor that stores its inside or outside state, its monitoring and ranging flags and its last
 * ranged beacons. The public start methods register a callback and then either act at once or, if
 * the SDK service has no context yet, wait for onDidStartService. Starting updates fetches a site
 * manager, a visit tracker and a location client from ServiceLocator and hands each the one inner
 * MicroLocationCallback. Their events update the monitors and fan out to callbacks, and each
 * change rebuilds a micro location snapshot that is compared with the last one delivered.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>BCMicroLocationManager</code> is a class that interfaces ValteNor Sites with your app
 */
@Deprecated
@SuppressWarnings("unused")
public class BCMicroLocationManager {

    /**
     * Default radius in meters passed to the site manager's getNearbySites, both by getNearbySites
     * and by the nearby-sites change check, until setDistanceFilter replaces it.
     */
    private static final double BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS = 3218.69;
    protected static final String TAG = "BCMicroLocationManager";
    /**
     * Null until startUpdatingMicroLocation fetches it from ServiceLocator; while it is null the
     * site query methods return new empty sets and the nearby check returns early.
     */
    SiteManager mSiteManagerInternal;
    private VisitTracker mVisitTracker;
    /**
     * Assigned only in startUpdatingMicroLocation, so the location and authorization getters
     * report null, NOT_DETERMINED or false before updating has started.
     */
    private LocationClient mLocationManagerClient;

    /**
     * Last snapshot actually delivered to a callback; updateMicroLocation replaces it only on
     * delivery and sends it as the first element of the next two-element list.
     */
    private BCMicroLocation mMicroLocation;
    /**
     * Read and written only through the synchronized getters and setters below; the first flag is
     * set by startUpdatingMicroLocation and cleared by stopUpdatingMicroLocation once no callback
     * remains.
     */
    private volatile Boolean mIsUpdatingMicroLocation, mUpdatingMicroLocationOnlyOnProximityChanges;
    private double mDistanceFilter = BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS;

    /**
     * Every registered callback, stored as both key and value; as a WeakHashMap it does not keep a
     * callback reachable, and each loop over it runs under its lock and drops null keys.
     */
    WeakHashMap mMicroLocationManagerCallbacks;
    /**
     * Callbacks that asked for micro location updates, each mapped to TRUE; only these receive
     * enter, exit and micro location events, and its emptiness decides whether onDidStartService
     * starts updating after ranging queued sites.
     */
    private WeakHashMap mUpdatingMicroLocationEnabled;
    /**
     * Site ID to activity monitor, filled on demand by getSiteActivityMonitorForSiteID; beacons
     * ranged under a blank site ID get a monitor keyed by that blank string.
     */
    private Map mSiteActivityMonitorForSiteID;
    /**
     * Nearby set from the last check, compared element-wise with the site manager's current set to
     * decide whether callbacks hear onDidUpdateNearbySites.
     */
    private Set mLastNearbySites;

    /**
     * Sites waiting for the service to start; onDidStartService ranges them once and clears them.
     */
    final List<BCSite> mSitesToRange = Collections.synchronizedList(new ArrayList<BCSite>());

    /**
     * Returns the shared instance from InstanceHolder; newInstance instead builds a separate
     * manager with its own maps, flags and monitors.
     */
    public static BCMicroLocationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static BCMicroLocationManager newInstance() {
        return new BCMicroLocationManager();
    }

    public static String stringForSiteState(BCSite.BCSiteState siteState) {
        switch (siteState) {
            case BC_SITE_STATE_INSIDE:
                return "Inside";
            case BC_SITE_STATE_OUTSIDE:
                return "Outside";
            default:
                return "Unknown";
        }
    }

    /**
     * Both flags start FALSE, the monitor map is concurrent and the nearby set synchronized,
     * because ranging, location and service events can reach these from several threads.
     */
    BCMicroLocationManager() {
        mIsUpdatingMicroLocation = Boolean.FALSE;
        mUpdatingMicroLocationOnlyOnProximityChanges = Boolean.FALSE;
        mMicroLocationManagerCallbacks = new WeakHashMap();
        mUpdatingMicroLocationEnabled = new WeakHashMap();
        mSiteActivityMonitorForSiteID = new ConcurrentHashMap();
        mLastNearbySites = Collections.synchronizedSet(new HashSet());
    }

    /**
     * Never returns null: a monitor is created and stored for the site's ID on first use.
     */
    private BCSiteActivityMonitor getSiteActivityMonitorForSite(BCSite site) {
        return getSiteActivityMonitorForSiteID(site.getSiteID());
    }

    /**
     * Gets the <code>BCLocationManager.BCAuthorizationStatus</code> for the current session.
     *
     * @return <code>BCLocationManager.BCAuthorizationStatus</code>
     */
    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.getAuthorizationStatus();
        } else {
            return BCLocationManager.BCAuthorizationStatus.NOT_DETERMINED;
        }
    }

    /**
     * Gets the last known location from the location client.
     *
     * @return Location, or null if micro location updating has not started
     */
    public Location getLocation() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.getLastLocation();
        }
        return null;
    }

    /**
     * Gets the microlocation of the sites and beacons
     *
     * @return BCMicroLocation, the most recently computed one.
     */
    public BCMicroLocation getMicroLocation() {
        return mMicroLocation;
    }

    /**
     * Returns the set of sites the manager is monitoring
     */
    public Set getMonitoredSites() {
        // Nothing has been fetched from ServiceLocator yet, so no site can be resolved.
        if (mSiteManagerInternal == null) {
            return new HashSet();
        }

        // Only IDs whose monitor is monitoring its site are kept.
        final Set siteIds = new HashSet();
        for (Object value : mSiteActivityMonitorForSiteID.values()) {
            BCSiteActivityMonitor sam = (BCSiteActivityMonitor) value;
            if (sam.isMonitoringSite()) {
                siteIds.add(sam.getSiteID());
            }
        }
        // An empty ID set skips the site manager lookup, and a null or empty lookup result is also
        // turned into a new empty set, so callers never receive null.
        if (siteIds != null && siteIds.size() > 0) {

            final Set siteSet = mSiteManagerInternal.getSitesByIds(siteIds);
            if (siteSet == null || siteSet.size() <= 0) {
                return new HashSet();
            } else {
                return siteSet;
            }

        } else {
            return new HashSet();
        }
    }

    /**
     * Returns a collection of the nearby sites
     */
    public Set getNearbySites() {
        if (mSiteManagerInternal == null) {
            return new HashSet();
        }
        // Filtering by distance is left to the site manager using the current mDistanceFilter.
        return mSiteManagerInternal.getNearbySites(mDistanceFilter);
    }

    /**
     * Returns a collection of the ranged sites
     */
    public Set getRangedSites() {
        if (mSiteManagerInternal == null) {
            return new HashSet();
        }

        // Same steps as getMonitoredSites, but selecting monitors whose ranging flag is set.
        final Set siteIds = new HashSet();
        for (Object value : mSiteActivityMonitorForSiteID.values()) {
            BCSiteActivityMonitor sam = (BCSiteActivityMonitor) value;
            if (sam.isRangingBeacons()) {
                siteIds.add(sam.getSiteID());
            }
        }
        if (siteIds != null && siteIds.size() > 0) {

            final Set siteSet = mSiteManagerInternal
                    .getSitesByIds(siteIds);
            if (siteSet == null || siteSet.size() <= 0) {
                return new HashSet();
            } else {
                return siteSet;
            }

        } else {
            return new HashSet();
        }
    }

    /**
     * @return true if location services are enabled
     */
    public boolean isLocationServicesEnabled() {
        if (mLocationManagerClient != null) {
            return mLocationManagerClient.isAuthorized();
        } else {
            return false;
        }
    }

    /**
     * @return true if micro location is able to be obtained on this device
     */
    public boolean isMicroLocationUpdatingAvailable() {
        if (mLocationManagerClient != null) {
            // Reports the same authorization check as isLocationServicesEnabled; false before
            // updating has started.
            return mLocationManagerClient.isAuthorized();
        } else {
            return false;
        }
    }

    /**
     * Asks if the given site is being monitored
     *
     * @return - a Boolean
     */
    public boolean isMonitoringSite(BCSite site) {
        // Asking about a site that has no monitor yet creates an idle one, so this returns false
        // for it.
        return getSiteActivityMonitorForSite(site).isMonitoringSite();
    }

    /**
     * Asks if the manager is returning microlocation
     *
     * @return boolean
     */
    public boolean isUpdatingMicroLocation() {
        synchronized (mIsUpdatingMicroLocation) {
            return mIsUpdatingMicroLocation;
        }
    }

    /**
     * Checks if the manager is updating micro location only on BCProximity changes
     *
     * @return Boolean
     */
    public boolean isUpdatingMicroLocationOnlyOnProximityChanges() {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            return mUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    /**
     * Sets the distance filter for nearby sites and notifies callbacks if the nearby sites changed.
     */
    public void setDistanceFilter(double value) {
        mDistanceFilter = value;
        // Runs the non-forced check, so callbacks are told only when the set within the new radius
        // differs from the last set seen.
        fireDidUpdateNearbySitesIfNeeded();
    }

    /**
     * Enables the manager to update Micro Locations
     */
    public void setIsUpdatingMicroLocation(boolean updatingMicroLocation) {
        synchronized (mIsUpdatingMicroLocation) {
            mIsUpdatingMicroLocation = updatingMicroLocation;
        }
    }

    /**
     * Sets whether to update micro location only when the inside sites, their ranged beacons
     * or the beacons' proximities have changed since the last update.
     *
     * @param value Boolean
     */
    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean value) {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            mUpdatingMicroLocationOnlyOnProximityChanges = value;
        }
    }

    /**
     * Sets a site to be monitored.
     */
    public void startMonitoringSite(BCSite site) {
        // A null site is ignored, and starting is skipped when the monitor already monitors, so
        // repeated calls do nothing.
        if (site != null) {
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if (!sam.isMonitoringSite()) {
                sam.startMonitoringSite();
            }
        }
    }

    /**
     * Registers the callback and starts ranging beacons in the site, waiting for the service to start if needed.
     */
    public void startRangingBeaconsInSite(BCSite site,
                                          BCMicroLocationManagerCallback callback) {
        // A null site returns before the callback is registered.
        if (site == null) {
            return;
        }

        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.put(callback, callback);
        }

        // Without a service context the site is queued and the service callback registered under
        // this class's name, so onDidStartService ranges it later; otherwise ranging starts at
        // once.
        if (ValteNorSDKService.getServiceContext() == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            mSitesToRange.add(site);
            ValteNorSDKService.registerServiceCallback(getClass().getName(),
                    mValteNorSDKServiceCallback);
        } else {
            BCLog.Log.d(TAG, "startRangingBeaconsInSite");
            startRangingBeaconsInSite(site);
        }
    }

    /**
     * Registers the callback and starts generating micro location events, waiting for the service to start if needed.
     */
    public void startUpdatingMicroLocation(
            BCMicroLocationManagerCallback callback) {
        BCLog.Log.d(TAG, "startUpdatingMicroLocation");

        // The callback goes into both maps: the first makes it a listener for ranging, nearby and
        // visit events, the second enables enter, exit and micro location deliveries for it.
        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.put(callback, callback);
        }

        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.put(callback, Boolean.TRUE);
        }

        // When the service starts, onDidStartService ranges any pending site and begins updating.
        if (ValteNorSDKService.getServiceContext() == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerServiceCallback(getClass().getName(),
                    mValteNorSDKServiceCallback);
        } else {
            // The service is already running, so wiring and state replay happen immediately.
            startUpdatingMicroLocation();
        }
    }

    /**
     * Stops the <code>MicroLocationManager</code> from monitoring all currently monitored sites.
     */
    public void stopMonitoringAllSites() {
        // Iterates the set resolved from monitors currently monitoring and stops each through
        // stopMonitoringSite.
        Set sites = getMonitoredSites();
        for (Object siteObject : sites) {
            BCSite site = (BCSite) siteObject;
            stopMonitoringSite(site);
        }
    }

    /**
     * Stops the <code>MicroLocationManager</code> from monitoring a site.
     */
    public void stopMonitoringSite(BCSite site) {
        if (site == null){
            return;
        }

        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        if (sam.isMonitoringSite()) {
            sam.stopMonitoringSite();
        }
    }

    /**
     * Stops ranging beacons for the given site and removes the callback.
     */
    public void stopRangingBeaconsInSite(BCSite site,
                                         BCMicroLocationManagerCallback callback) {
        if (site == null) {
            return;
        }

        // The service callback is unregistered first, so an onDidStartService still awaited no
        // longer reaches this manager.
        ValteNorSDKService.unregisterServiceCallback(getClass().getName());

        BCLog.Log.d(TAG, "stopRangingBeaconsInSite");

        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(callback);
        }

        // Only the callback and ranging are affected; the callback's entry in
        // mUpdatingMicroLocationEnabled, if any, is left in place.
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);

        if (sam.isRangingBeacons()) {
            sam.stopRangingBeacons();
        }
    }

    /**
     * Stops receiving micro location callbacks for the given callback.
     */
    public void stopUpdatingMicroLocation(
            BCMicroLocationManagerCallback callback) {
        ValteNorSDKService.unregisterServiceCallback(getClass().getName());

        synchronized (mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(callback);
        }

        synchronized (mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.remove(callback);
        }

        // The listener and observer are shared by the whole manager, so they are removed only once
        // no callback remains, or for all when the service stops (null). Clearing the updating flag
        // makes the next start re-register them.
        synchronized (mMicroLocationManagerCallbacks) {
            if (callback != null && !mMicroLocationManagerCallbacks.isEmpty()) {
                return;
            }
        }

        // Reached only for a null callback or when no callback remains, so the listener and
        // observer registered in startUpdatingMicroLocation are removed together.
        if (mSiteManagerInternal != null) {
            mSiteManagerInternal.removeListener(this);
        }

        if (mVisitTracker != null) {
            mVisitTracker.removeObserver(this);
        }

        if (isUpdatingMicroLocation()) {
            BCLog.Log.d(TAG, "stop updating micro location");
            setIsUpdatingMicroLocation(false);
        }
    }

    /**
     * One listener shared by the site manager, visit tracker and location client; it turns their
     * events into monitor state changes, snapshot rebuilds and callback notifications.
     */
    private MicroLocationCallback mMicroLocationManagerCallback = new MicroLocationCallback() {
        // Determined states are ignored; site state here changes only through enter and exit
        // events and through ranging.
        @Override
        public void onDidDetermineState(BCSite.BCSiteState siteState,
                                       BCSite site) {
        }

        @Override
        public void onDidEnterSite(BCSiteInternal site) {
            BCLog.Log.d(TAG, "Did ENTER site %s:%s", site.getName(),
                    site.getSiteID());
            // enteredSite ignores an entry while the monitor is already inside, so repeated events
            // notify callbacks once per transition.
            enteredSite(site);
        }

        @Override
        public void onDidExitSite(BCSiteInternal site) {
            BCLog.Log.d(TAG, "Did EXIT site %s:%s", site.getName(),
                    site.getSiteID());
            exitedSite(site);
        }

        @Override
        public void onLocationUpdated(Location location) {
            // Every location fix rebuilds the micro location, so the snapshot's location tracks
            // the client's last location.
            updateMicroLocation();
        }

        @Override
        public void onSitesCached(List sites) {
            BCLog.Log.d(TAG, "Did cache %d sites", sites.size());
            // A cached or synced site list can change which sites are nearby, so the non-forced
            // check runs.
            fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSitesSynced(List sites) {
            BCLog.Log.d(TAG, "Did sync  %d sites", sites.size());
            fireDidUpdateNearbySitesIfNeeded();
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void onDidRangeSites(List sites, Map beacons) {

            BCLog.Log.d(TAG, "ranged %d beacons for %d sites", beacons.size(),
                    sites.size());
            // Starts true and turns false as soon as any key in this batch is blank; it controls
            // the reset of the blank-ID monitor after the loop.
            boolean noBlankSiteId = true;

            for (Map.Entry beaconEntry : (Set<Map.Entry>) beacons.entrySet()) {
                String beaconsSiteId = (String) beaconEntry.getKey();

                if (StringUtils.isBlank(beaconsSiteId)) {
                    noBlankSiteId = false;
                }

                BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID(beaconsSiteId);

                List beaconsList = (List) beaconEntry.getValue();

                // Beacons are stored before the proximity check so the rebuild at the end sees
                // this batch even when no entry is triggered.
                sam.setRangedBeacons(beaconsList);

                // A site counts as entered only if at least one beacon has a known proximity; for
                // example [UNKNOWN, UNKNOWN] or an empty list leaves the state unchanged, while
                // [UNKNOWN, NEAR] triggers entry.
                boolean onlyIdleBeacons = true;
                for (BCBeaconInternal beacon : (List<BCBeaconInternal>) beaconsList) {
                    if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                        onlyIdleBeacons = false;
                        break;
                    }
                }

                if (!onlyIdleBeacons) {
                    // No exit is triggered here; getCachedSite may return null, which enteredSite
                    // ignores.
                    enteredSite(mSiteManagerInternal
                            .getCachedSite(beaconsSiteId));
                }

                // Callbacks hear ranged beacons only when the monitor is ranging and the site ID
                // also appears in the ranged sites list.
                if (sam.isRangingBeacons()) {
                    for (BCSite site : (List<BCSite>) sites) {
                        if (site.getSiteID().equals(beaconsSiteId)) {
                            synchronized (mMicroLocationManagerCallbacks) {
                                for (Iterator iter = mMicroLocationManagerCallbacks
                                        .keySet().iterator(); iter.hasNext(); ) {
                                    BCMicroLocationManagerCallback callback = (BCMicroLocationManagerCallback) iter
                                            .next();
                                    if (callback != null) {
                                        callback.onDidRangeBeaconsForSiteID(
                                                site, beaconsList);
                                    } else {
                                        iter.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // When this batch held no blank key, beacons stored under the empty ID are replaced by
            // an empty list so the rebuild stops reporting them.
            if (noBlankSiteId) {
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID("");
                if (sam != null) {
                    sam.setRangedBeacons(new ArrayList());
                }
            }
            // Every ranging batch ends in a rebuild, whether or not a site was entered.
            updateMicroLocation();
        }

        @Override
        public void onVisitsEnded(List beaconSNs) {
            // Visit endings are passed on even for a null or empty list, unlike visit beginnings
            // below.
            synchronized (mMicroLocationManagerCallbacks) {
                for (Iterator iter = mMicroLocationManagerCallbacks.keySet()
                        .iterator(); iter.hasNext(); ) {
                    BCMicroLocationManagerCallback callback = (BCMicroLocationManagerCallback) iter
                            .next();
                    if (callback != null) {
                        callback.didEndVisitForBeaconsWithSerialNumbers(beaconSNs);
                    } else {
                        iter.remove();
                    }
                }
            }
        }

        @Override
        public void onVisitsBegan(List beaconSNs) {
            // A null or empty list of beginning visits reaches no callback.
            if (beaconSNs == null
                    || beaconSNs.size() < 1) {
                return;
            }
            synchronized (mMicroLocationManagerCallbacks) {
                for (Iterator iter = mMicroLocationManagerCallbacks.keySet()
                        .iterator(); iter.hasNext(); ) {
                    BCMicroLocationManagerCallback callback = (BCMicroLocationManagerCallback) iter
                            .next();
                    if (callback != null) {
                        callback.didBeginVisitForBeaconsWithSerialNumbers(beaconSNs);
                    } else {
                        iter.remove();
                    }
                }
            }
        }
    };

    /**
     * Shared by the public overload and onDidStartService; it adds no callback and does nothing
     * when the monitor is already ranging.
     */
    final void startRangingBeaconsInSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        if (!sam.isRangingBeacons()) {
            sam.startRangingBeacons();
        }
    }

    /**
     * Only the first call after a stop wires the three ServiceLocator objects to the inner
     * listener and sets the flag; later calls just resend nearby sites and replay states for the
     * newly added callback.
     */
    final void startUpdatingMicroLocation() {
        if (!isUpdatingMicroLocation()) {
            BCLog.Log.d(TAG, "start updating micro location");
            mSiteManagerInternal = ServiceLocator.getInstance().getRequestManager();
            mSiteManagerInternal.addListener(this, mMicroLocationManagerCallback);
            mVisitTracker = ServiceLocator.getInstance().getNotifier();
            mVisitTracker.addObserver(this, mMicroLocationManagerCallback);
            mLocationManagerClient = ServiceLocator.getInstance().getLocationClient();
            mLocationManagerClient.setListener(mMicroLocationManagerCallback);
            setIsUpdatingMicroLocation(true);
        }
        // Forced so a new callback receives the current nearby sites even when the set is
        // unchanged; an empty set still notifies no one.
        fireDidUpdateNearbySitesIfNeeded(true);
        // Replays each cached site's recorded state as enter or exit notifications and then
        // refreshes the service scanner.
        requestStateForAllCachedSites();
    }

    /**
     * A null site or one whose monitor is already inside is ignored; the monitor is marked inside
     * before callbacks run, and any exception they throw is logged and swallowed.
     */
    final void enteredSite(BCSite site) {
        if (site == null) {
            return;
        }

        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        if (sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
            return;
        }

        sam.enteredSite();

        try {
            enteredSite(sam, site);
        } catch (Exception e) {
            BCLog.Log.d(TAG, e.toString());
        }
    }

    /**
     * Delivers to each entry of mUpdatingMicroLocationEnabled without touching the monitor's
     * state, so requestStateForAllCachedSites can replay states; every delivery triggers its own
     * updateMicroLocation, which re-enters the same lock on this thread.
     */
    private void enteredSite(BCSiteActivityMonitor sam, BCSite site) {
        synchronized (mUpdatingMicroLocationEnabled) {
            for (Iterator iter = mUpdatingMicroLocationEnabled.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                BCMicroLocationManagerCallback callback = (BCMicroLocationManagerCallback) entry.getKey();
                Boolean on = (Boolean) entry.getValue();

                if (sam.isMonitoringSite() || (callback != null && on)) {
                    // Each callback receives its own result of site.copy().
                    callback.onDidEnterSite(site.copy());
                    updateMicroLocation();
                } else {
                    if (callback == null) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Exit is acted on only when the monitor is inside, so an exit without a prior entry notifies
     * nobody; the monitor is marked outside before callbacks run.
     */
    final void exitedSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        if (sam.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
            return;
        }

        sam.exitedSite();

        try {
            exitedSite(sam, site);
        } catch (Exception e) {
            BCLog.Log.d(TAG, e.toString());
        }
    }

    /**
     * Mirrors the entry delivery, calling onDidExitSite and rebuilding once per delivered
     * callback.
     */
    private void exitedSite(BCSiteActivityMonitor sam, BCSite site) {
        synchronized (mUpdatingMicroLocationEnabled) {

            for (Iterator iter = mUpdatingMicroLocationEnabled.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                BCMicroLocationManagerCallback callback = (BCMicroLocationManagerCallback) entry.getKey();
                Boolean on = (Boolean) entry.getValue();

                if (sam.isMonitoringSite() || (callback != null && on)) {
                    callback.onDidExitSite(site.copy());
                    updateMicroLocation();
                } else {
                    if (callback == null) {
                        iter.remove();
                    }
                }
            }
        }
    }

    final void fireDidUpdateNearbySitesIfNeeded() {
        fireDidUpdateNearbySitesIfNeeded(false);
    }

    /**
     * Compares sets by elements, ignoring order: last {A, B} and current {B, A} notify only when
     * forced, while current {A} notifies; a null site manager returns early.
     */
    private void fireDidUpdateNearbySitesIfNeeded(boolean forceIt) {
        if (mSiteManagerInternal == null) {
            return;
        }
        Set currentNearbySites = mSiteManagerInternal.getNearbySites(mDistanceFilter);

        if (!StringUtils.hasSameElements(mLastNearbySites, currentNearbySites) || forceIt) {

            // The new set is stored before the emptiness check, so moving to an empty set is
            // recorded even though no callback hears of it.
            mLastNearbySites = currentNearbySites;
            List<BCSite> nearbySites = new ArrayList<>(currentNearbySites);
            if (nearbySites.size() > 0) {
                synchronized (mMicroLocationManagerCallbacks) {
                    for (Iterator iter = mMicroLocationManagerCallbacks.keySet().iterator(); iter.hasNext(); ) {
                        BCMicroLocationManagerCallback callback = (BCMicroLocationManagerCallback) iter.next();
                        if (callback != null) {
                            callback.onDidUpdateNearbySites(nearbySites);

                        } else {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    final void updateMicroLocation() {
        synchronized (mUpdatingMicroLocationEnabled) {
            WeakHashMap updatingMicroLocationEnabled = new WeakHashMap(
                    mUpdatingMicroLocationEnabled);
            // Read once before the loop, so every callback in this pass is compared against the
            // same previous snapshot.
            BCMicroLocation lastMicroLocation = mMicroLocation;
            Iterator iter = updatingMicroLocationEnabled.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                BCMicroLocationManagerCallback callback = (BCMicroLocationManagerCallback) entry.getKey();
                Boolean isEnabled = (Boolean) entry.getValue();
                if (callback != null && isEnabled) {
                    List sites = new ArrayList();
                    Map beaconsForSiteID = new HashMap();
                    List samsInside = getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState.BC_SITE_STATE_INSIDE);
                    for (Iterator iterator = samsInside.iterator(); iterator.hasNext(); ) {
                        BCSiteActivityMonitor sam = (BCSiteActivityMonitor) iterator.next();
                        if (mSiteManagerInternal != null) {
                            BCSite site = mSiteManagerInternal.getCachedSite(sam.getSiteID());
                            if (site != null) {
                                sites.add(site.copy());
                                // A site that is inside but has no ranged beacons appears in the
                                // site list with no entry in the beacon map.
                                if (sam.getLastRangedBeacons() != null && sam.getLastRangedBeacons().size() > 0) {
                                    beaconsForSiteID.put(site.getSiteID(), sam.getLastRangedBeacons());
                                }
                            }
                        }
                    }
                    // Blank-ID beacons are included when non-empty but belong to no listed site,
                    // so the change check never compares them.
                    BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID("");
                    if (sam != null) {
                        if (sam.getLastRangedBeacons().size() > 0) {
                            beaconsForSiteID.put("", sam.getLastRangedBeacons());
                        }
                    }

                    BCMicroLocation microLocation = new BCMicroLocation();

                    microLocation.setSites(sites);
                    microLocation.setBeaconsForSiteID(beaconsForSiteID);
                    microLocation.setTimestamp(new Date());

                    // Left unset before updating has started, because the client is assigned only
                    // then.
                    if (mLocationManagerClient != null) {
                        microLocation.setLocation(mLocationManagerClient
                                .getLastLocation());
                    }

                    List microLocations = new ArrayList();

                    // The first delivery has no previous snapshot, and a one-element list always
                    // counts as changed.
                    if (lastMicroLocation != null) {
                        microLocations.add(lastMicroLocation);
                    }
                    microLocations.add(microLocation);

                    // A callback is skipped only when the proximity-only flag is set and nothing
                    // changed. mMicroLocation is replaced only on delivery, and every callback in
                    // this pass is compared against the value delivered before the pass.
                    if (!microLocationsAreDifferent(microLocations) && isUpdatingMicroLocationOnlyOnProximityChanges()) {
                        // no substantial change, so this callback is skipped
                    } else {
                        callback.onDidUpdateMicroLocation(microLocations);
                        mMicroLocation = microLocation;

                    }

                } else if (callback == null) {
                    iter.remove();
                }
            }

        }
    }

    /**
     * Passes a new list of all monitors to the filter, so later changes to the map do not affect
     * it.
     */
    private List getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState state) {
        return BeaconListFilters.filterBySiteState(new ArrayList(mSiteActivityMonitorForSiteID.values()), state);
    }

    /**
     * Compares the first and last snapshots in the list: a missing or empty list is unchanged and
     * a single element is changed; otherwise sites are matched by ID, and for each current site
     * its beacons by beacon ID and proximity, ignoring order.
     */
    private boolean microLocationsAreDifferent(List microLocations) {
        if (microLocations == null || microLocations.size() == 0) {
            return false;
        }

        if (microLocations.size() == 1) {
            return true;
        }

        BCMicroLocation firstMicroLocation = (BCMicroLocation) microLocations
                .get(0);
        BCMicroLocation lastMicroLocation = (BCMicroLocation) microLocations
                .get(microLocations.size() - 1);

        List preSites = firstMicroLocation.getSites();
        List nowSites = lastMicroLocation.getSites();

        if (preSites == null && nowSites == null) {
            return false;
        }

        if (preSites == null && nowSites != null) {
            return true;
        }

        if (preSites != null && nowSites == null) {
            return true;
        }

        if (preSites.size() != nowSites.size()) {
            return true;
        }

        if (preSites.size() == 0 && nowSites.size() == 0) {
            return false;
        }

        // Sizes are equal here, so finding every current site ID in the previous list shows the
        // sets match when IDs within a list are distinct.
        for (Iterator iter = nowSites.iterator(); iter.hasNext(); ) {
            BCSite nowSite = (BCSite) iter.next();
            BCSite preSite = null;

            for (Iterator iterator = preSites.iterator(); iterator.hasNext(); ) {
                BCSite site = (BCSite) iterator.next();

                if (site.getSiteID().equals(nowSite.getSiteID())) {
                    preSite = site;
                    break;
                }
            }

            if (preSite == null) {
                return true;
            } else {
                List prebeacons = firstMicroLocation
                        .getBeaconsForSiteID().get(preSite.getSiteID());
                List nowbeacons = lastMicroLocation
                        .getBeaconsForSiteID().get(nowSite.getSiteID());

                if (prebeacons == null && nowbeacons == null) {
                    continue;
                }
                if (prebeacons == null && nowbeacons != null) {
                    return true;
                }
                if (prebeacons != null && nowbeacons == null) {
                    return true;
                }
                // Example: previous beacons {b1 NEAR} and current {b1 NEAR, b2 FAR} differ in size
                // and count as changed before any proximity is looked at.
                if (prebeacons.size() != nowbeacons.size()) {
                    return true;
                }

                if (preSites.size() == 0 && nowSites.size() == 0) {
                    continue;
                }

                for (Iterator i = nowbeacons.iterator(); i.hasNext(); ) {
                    BCBeacon nowBeacon = (BCBeacon) i.next();
                    BCBeacon preBeacon = null;

                    // No break, so with duplicate beacon IDs the last match in the previous list
                    // is the one compared.
                    for (Iterator ii = prebeacons.iterator(); ii.hasNext(); ) {
                        BCBeacon b = (BCBeacon) ii.next();
                        if (b.getBeaconID().equals(nowBeacon.getBeaconID())) {
                            preBeacon = b;
                        }
                    }

                    if (preBeacon == null) {
                        return true;
                    } else {
                        // Example: b1 NEAR before and b1 FAR now counts as changed, while b1 NEAR
                        // in both leaves the loop going.
                        if (nowBeacon.getProximity() != preBeacon
                                .getProximity()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Creates and stores a monitor on the first request for an ID, so every lookup returns a
     * monitor.
     */
    final BCSiteActivityMonitor getSiteActivityMonitorForSiteID(String siteID) {
        BCSiteActivityMonitor sam = (BCSiteActivityMonitor) mSiteActivityMonitorForSiteID
                .get(siteID);
        if (sam == null) {
            sam = new BCSiteActivityMonitor(siteID);
            mSiteActivityMonitorForSiteID.put(siteID, sam);
        }

        return sam;
    }

    /**
     * Uses the private overloads, so recorded inside and outside states are replayed without being
     * changed; monitors in any other state are skipped, and exceptions are logged per site so one
     * failure does not stop the rest.
     */
    private void requestStateForAllCachedSites() {
        if (mSiteManagerInternal == null) {
            return;
        }
        List cachedSites = mSiteManagerInternal.copyCachedSites();

        for (Iterator iter = cachedSites.iterator(); iter.hasNext(); ) {
            BCSite site = (BCSite) iter.next();
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            try {
                if (sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    enteredSite(sam, site);
                } else if (sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE) {
                    exitedSite(sam, site);
                }

            } catch (Exception e) {
                BCLog.Log.d(TAG, e.toString());
            }
        }

        ValteNorSDKService.updateScanner();
    }

    /**
     * Registered with the service under this class's name while a start request waits for the
     * service context.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // Pending sites are ranged first, and micro location updating also starts if a
            // callback asked for it.
            if (!mSitesToRange.isEmpty()) {
                // Iterates a copy of the queued sites, then clears the queue so they are ranged
                // only once.
                for (BCSite site : new ArrayList<>(mSitesToRange)) {
                    startRangingBeaconsInSite(site);
                }
                mSitesToRange.clear();
                boolean updatingRequested;
                synchronized (mUpdatingMicroLocationEnabled) {
                    updatingRequested = !mUpdatingMicroLocationEnabled.isEmpty();
                }
                if (updatingRequested) {
                    startUpdatingMicroLocation();
                }
            } else {
                // Nothing was queued, so the wait came from startUpdatingMicroLocation and
                // updating starts directly.
                startUpdatingMicroLocation();
            }
        }

        // Errors, service stop and scan events are ignored by this manager.
        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanStart(String scanId,
                                long timestamp) {

        }

        @Override
        public void onScanStop(String scanId,
                               long timestamp) {

        }

        @Override
        public void onScanResult(String result) {

        }
    };

    /**
     * The holder is initialized on the first getInstance call, which creates INSTANCE once under
     * the JVM's class initialization lock.
     */
    static class InstanceHolder {
        static final BCMicroLocationManager INSTANCE = new BCMicroLocationManager();
    }
}

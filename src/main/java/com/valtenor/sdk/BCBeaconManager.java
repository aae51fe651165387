package com.valtenor.sdk;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The beacon manager class lets you specify which ValteNor beacons you want to discover and range,
 * as well as if you want to monitor beacon regions and ValteNor Site state.
 */
public class BCBeaconManager {
    /**
     * Log tag for this class.
     */
    protected static final String TAG = "BCBeaconManager";

    BeaconManagerInternal mBeaconManagerInternal;

    private BCBeaconRegionManager mBeaconRegionManager;

    private ExitMonitor mExitMonitor;

    /**
     * Random per instance, so several managers can register with the same internal components
     * without their observer keys colliding.
     */
    String uniqueTag = UUID.randomUUID().toString();

    /**
     * A flag indicating if the manager is attached to the internal components of the service.
     */

    Boolean bAttached = false;
    /**
     * A weak reference to the callback object for this manager. It is set on registration and cleared on
     * unregistration.
     */
    private WeakReference mBeaconManagerCallback;

    /**
     * Beacon regions kept for monitoring until the manager is attached.
     */
    private Map mBeaconRegionsForMonitoring;

    /**
     * Guards only the lazy creation of the pending-region map.
     */
    private Object mBeaconRegionsForMonitoringLock = new Object();

    /**
     * Receives scan events from the internal beacon manager.
     */

    private ScanEventAdapter mBeaconManagerInternalCallback = new ScanEventForwarder(this);

    /**
     * Receives site events from the visit tracker and the site manager.
     */
    private MicroLocationCallback mMicroLocationManagerCallback = new SiteEventForwarder(this);

    /**
     * Listener for the exit monitor.
     */

    private ListListener mExitMonitorCallback = new BeaconEntryExitForwarder(this);

    /**
     * Service callback implementation for getting service information from BCService.
     */

    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new ServiceAttachCallback(this);

    /**
     * Handler bound to the main looper, used for delivering callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private SiteManager mSiteManagerInternal;
    private VisitTracker mVisitTracker;

    /**
     * Detaches this manager from the internal components.
     */
    private void cleanUp() {
        if (mBeaconManagerInternal != null) {
            mBeaconManagerInternal.removeObserver(uniqueTag);
        }
        if (mVisitTracker != null) {
            mVisitTracker.removeObserver(this);
        }
        if (mSiteManagerInternal != null) {
            mSiteManagerInternal.removeListener(this);
        }
        if (mExitMonitor != null) {
            mExitMonitor.removeListener(uniqueTag);
        }
        bAttached = false;

    }

    /**
     * Provides access to the callback object.
     *
     * @return The callback object that is notified of any state changes.
     */
    final BCBeaconManagerCallback getBeaconManagerCallback() {

        BCBeaconManagerCallback beaconManagerCallback = null;

        if (mBeaconManagerCallback != null) {

            synchronized (mBeaconManagerCallback) {
                beaconManagerCallback = (BCBeaconManagerCallback) mBeaconManagerCallback.get();
            }
        }

        return beaconManagerCallback;

    }

    /**
     * Retrieves the beacon regions currently set for monitoring.
     *
     * @return A mapping of beacon regions by their identifiers.
     */
    private Map getBeaconRegionsForMonitoring() {

        synchronized (mBeaconRegionsForMonitoringLock) {

            if (mBeaconRegionsForMonitoring == null) {
                mBeaconRegionsForMonitoring = new HashMap();

            }

            return mBeaconRegionsForMonitoring;
        }
    }

    /**
     * Creates a predicate for a BCBeacon that is only valid (i.e. accepted) if its serialNumber exists in the list of
     * serialNumbers passed.
     *
     * @param serialNumbers The list of serialNumbers against which to match the beacon
     * @return The predicate used for matching, or null if the list is empty
     */

    private BCPredicate getPredicateForFilteringBySerialNumber(final List serialNumbers) {

        BCPredicate predicateForFilteringBySerialNumber = null;

        if (serialNumbers != null && serialNumbers.size() > 0) {

            predicateForFilteringBySerialNumber = new SerialNumberPredicate(this, serialNumbers);
        }

        return predicateForFilteringBySerialNumber;
    }

    /**
     * Attaches this manager to the internal components and starts monitoring the pending regions.
     */
    final void init() {
        mBeaconManagerInternal = ServiceLocator.getInstance().getHandler();
        mBeaconRegionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        mVisitTracker = ServiceLocator.getInstance().getNotifier();
        mSiteManagerInternal = ServiceLocator.getInstance().getRequestManager();
        mExitMonitor = ServiceLocator.getInstance().getDeviceInfo();

        mBeaconManagerInternal.addObserver(uniqueTag, mBeaconManagerInternalCallback);
        mVisitTracker.addObserver(this, mMicroLocationManagerCallback);
        mSiteManagerInternal.addListener(this, mMicroLocationManagerCallback);
        mExitMonitor.addListener(uniqueTag, mExitMonitorCallback);

        bAttached = true;


        // Replays regions kept by startMonitoringBeaconRegion before the manager was attached.
        Iterator iterator = getBeaconRegionsForMonitoring().values().iterator();

        while (iterator.hasNext()) {
            BCBeaconRegion region = (BCBeaconRegion) iterator.next();
            mBeaconRegionManager.cacheBeaconRegion(region, true);
        }
    }

    /**
     * Posts a runnable to the main thread.
     *
     * @param runnable The runnable to run asynchronously.
     */
    final void runAsync(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Retrieves the beacon regions currently set for monitoring.
     *
     * @return A list of beacon regions currently being monitored (i.e. the app will be notified when they are entered)
     */
    public List getMonitoredBeaconRegions() {
        return BeaconListFilters.filterByAppManaged(mBeaconRegionManager.getCachedRegions(), true);
    }

    /**
     * if manager is attached to the BCService.
     */
    public boolean isAttached() {
        synchronized (this) {
            return bAttached;
        }

    }

    /**
     * Registers the callback object with the beacon manager.
     *
     * @param beaconManagerCallback The callback object to register.
     */
    public void registerCallback(BCBeaconManagerCallback beaconManagerCallback) {
        mBeaconManagerCallback = new WeakReference(beaconManagerCallback);

        // Attaches at once when the service is already running. Otherwise onDidStartService
        // attaches later.
        if (ValteNorSDKService.getServiceContext() != null) {
            init();
        }

        ValteNorSDKService.registerServiceCallback(uniqueTag, mValteNorSDKServiceCallback);
    }

    /**
     * Requests the determination of the state for a specified beacon.
     *
     * @param beacon The beacon for which to determine the state
     */

    public void requestStateForBeacon(BCBeacon beacon) {

        BCBeacon.BCBeaconState state = BCBeacon.BCBeaconState.BC_BEACON_STATE_UNKNOWN;

        if (beacon == null) {
            return;
        }

        // Looks up the beacon by serial number among beacons the internal manager already holds.
        List cachedBeacons = mBeaconManagerInternal.getBeacons(getPredicateForFilteringBySerialNumber(Arrays.asList(beacon.getSerialNumber())));

        // Unknown when the beacon is not held. Outside when it is held but has no visit. Inside
        // when a visit exists.
        if (cachedBeacons != null && cachedBeacons.size() > 0) {

            Object visit = mVisitTracker.getVisit(beacon.getSerialNumber());

            if (visit == null) {
                state = BCBeacon.BCBeaconState.BC_BEACON_STATE_OUTSIDE;
            } else {
                state = BCBeacon.BCBeaconState.BC_BEACON_STATE_INSIDE;
            }

        }

        // The result is delivered on the main thread, after this method returns.
        runAsync(new BeaconStateDelivery(this, state, beacon));

    }

    /**
     * Requests the determination of the state for a site.
     *
     * @param site The ValteNor Site for which to determine the state.
     */
    public void requestStateForSite(BCSite site) {

        if (site == null || StringUtils.isBlank(site.getSiteID())) {
            return;
        }

        mSiteManagerInternal.notifySiteState(site);
    }

    /**
     * Starts monitoring a beacon region. If the manager is not attached yet, the region is kept and monitored once
     * it is attached.
     *
     * @param beaconRegion The beacon region for which the app will receive updates on enter and exit.
     */
    public void startMonitoringBeaconRegion(BCBeaconRegion beaconRegion) {

        if (beaconRegion != null && beaconRegion instanceof BCBeaconRegion && StringUtils.isValidUuid(beaconRegion.getProximityUUIDString()) && !StringUtils.isBlank(beaconRegion.getIdentifier())) {

            // Marked app-managed so getMonitoredBeaconRegions reports it.
            beaconRegion.setIsAppManaged(true);

            if (mBeaconRegionManager == null) {
                // Queued by identifier until attached. A second region with the same identifier
                // replaces the first.
                getBeaconRegionsForMonitoring().put(beaconRegion.getIdentifier(), beaconRegion);
            } else {
                mBeaconRegionManager.cacheBeaconRegion(beaconRegion, true);
            }

        }
    }

    /**
     * Stops monitoring a beacon region.
     *
     * @param beaconRegion The beacon region for which updates will be disabled.
     */
    public void stopMonitoringBeaconRegion(BCBeaconRegion beaconRegion) {
        if (beaconRegion != null) {

            if (mBeaconRegionManager == null) {
                getBeaconRegionsForMonitoring().remove(beaconRegion.getIdentifier());
            } else {
                mBeaconRegionManager.removeCachedRegion(beaconRegion, true);
            }

        }
    }

    /**
     * Removes the callback object with the beacon manager.
     *
     * @param beaconManagerCallback The callback object to unregister.
     */
    public void unregisterCallback(BCBeaconManagerCallback beaconManagerCallback) {

        cleanUp();

        if (mBeaconManagerCallback != null) {

            // Runnables already posted read the callback when they run, so after this they deliver
            // nothing.
            synchronized (mBeaconManagerCallback) {
                mBeaconManagerCallback.clear();
            }
        }
    }
}

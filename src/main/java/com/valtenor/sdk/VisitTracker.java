package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one in-memory visit per beacon serial number. It begins, updates and ends visits from
 * ranging and beacon-list events, mirrors them to the local store, and hands them to the poster.
 * Compound changes to visitsBySerial run under its monitor.
 */
class VisitTracker {

    static final String TAG = "BCVisitTracker";

    // ranging callback handles periodic updates to beacon visits
    private final ScanEventAdapter rangingCallback = new RangingCallback(this);

    // ends the visits of beacons removed from the beacon list
    private final ListListener scanCallback = new BeaconListCallback(this);

    // prunes, restores and posts stored visits once the service has started
    private final IValteNorSDKServiceCallback serviceCallback = new ServiceCallback(this);

    // flag to define if this tracker is enabled
    private volatile Boolean enabled = false;
    // in-memory cache of visits currently being tracked by this tracker
    private Map<String, BCBeaconVisit> visitsBySerial;
    // service that provides device information
    private Scanner deviceInfo;
    // poster that sends visits to the server
    private UploadOperationManager visitPoster;
    // provider of latest coordinate location
    private LocationClient locationProvider;
    // set of observers interested in the state of currently known visits
    private WeakHashMap<Object, MicroLocationCallback> observers;
    // callback registry in charge of posting ranging updates
    private BeaconManagerInternal callbackRegistry;

    // local store for beacon visits
    WeakReference<LocalStorageManager> listenerRef;

    /**
     * Registers the ranging and beacon-list callbacks here, so a tracker starts receiving events
     * as soon as it is built. The service callback is registered separately.
     */
    public VisitTracker() {
        visitsBySerial = new ConcurrentHashMap<>();
        deviceInfo = ServiceLocator.getInstance().getScanner();
        visitPoster = ServiceLocator.getInstance().getAnalytics();
        locationProvider = ServiceLocator.getInstance().getLocationClient();
        observers = new WeakHashMap<>();
        callbackRegistry = ServiceLocator.getInstance().getHandler();

        // add ranging callback to handle changes to visits
        callbackRegistry.addObserver(this.getClass().getName(), rangingCallback);
        // add beacon list listener to end the visits of removed beacons
        ServiceLocator.getInstance().getDeviceInfo().addListener(this.getClass().getName(), scanCallback);
    }

    /**
     * Called from updateVisits with the visitsBySerial lock held. It replaces any entry under the
     * same serial and starts the visit with matching begin, cProx-entered and closest times. The
     * begin is posted only when visit tracking is enabled in settings.
     */
    private BCBeaconVisit createVisit(BCBeaconInternal beacon) {
        Date now = new Date();

        String settingsVersion = beacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_SETTINGS_VERSION_KEY");
        String firmwareUID = beacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_UID_KEY");
        Integer batteryLevel = beacon.getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY");

        BCBeaconVisit visit = new BCBeaconVisit();
        visit.setBeaconVisitID(UUID.randomUUID().toString());
        visit.setProximityUUIDString(beacon.getProximityUUIDString());
        visit.setBluetoothAddress(beacon.getBluetoothAddress());
        visit.setMajor(beacon.getMajor());
        visit.setMinor(beacon.getMinor());
        visit.setVersion(settingsVersion);
        visit.setSerialNumber(beacon.getSerialNumber());
        visit.setSDKVersion("2.1.4-r5");
        visit.setFirmwareUID(firmwareUID);
        visit.setBatteryLevel(batteryLevel);
        visit.setSiteID(beacon.getSiteID());
        visit.setLocation(locationProvider.getLastLocation());
        visit.setDeviceUUID(deviceInfo.getDeviceUuid(ValteNorSDKService.getServiceContext()));
        visit.setSessionUUID(deviceInfo.getSessionUuid());
        visit.setBeganAt(now);
        visit.setRSSIWhenVisitBegan(beacon.getRSSI());
        visit.setRSSIWhenVisitEnded(null);
        visit.setCProx(beacon.getProximity());
        visit.setEnteredCProxAt(now);
        visit.setRSSIWhenCProxEntered(beacon.getRSSI());
        visit.setExitedCProxAt(null);
        visit.setRSSIWhenCProxExited(null);
        visit.setDeviceWasClosestAt(now);
        visit.setCDist(beacon.getAccuracy());
        visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
        visit.setLastRangedAt(beacon.getLastDiscoveredAt());
        visit.setEndedAt(null);
        visit.setBeganInBackground(isInBackground());

        if (beacon.getBeaconMode() != null) {
            visit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
        }

        visit.setIsCurrentlyVisiting(true);
        visitsBySerial.put(visit.getSerialNumber(), visit);

        // post begin visit to the server if tracking visits to the server is enabled
        if (ServiceLocator.getInstance().getSettings().isVisitTrackingEnabled()) {
            postBeginVisit(visit);
        }

        return visit;
    }

    /**
     * Begins visits for newly ranged beacons and refreshes existing ones. Returns the ranged
     * beacons keyed by serial; beacons with a null serial are left out and never start a visit.
     */
    Map<String, BCBeaconInternal> updateVisits(List<BCBeaconInternal> _beacons) {

        // capture the update time once to mark all updated beacons
        Date now = new Date();

        // create a map of updated beacons by visit serial number
        Map<String, BCBeaconInternal> beaconsBySerial = new HashMap<>();

        List<BCBeaconVisit> visitsToPost = new ArrayList<>();
        List<String> visitsBeganSerialNumbers = new ArrayList<>();

        // Held while reading and changing visits so endVisits, restoreVisits and purgeStaleVisits
        // cannot interleave with this loop.
        synchronized (visitsBySerial) {
            for (BCBeaconInternal beacon : _beacons) {

                BCBeacon.BCProximity proximity = beacon.getProximity();

                // if the beacon exists in the list of current visits ... update existing records
                BCBeaconVisit visit = visitsBySerial.get(beacon.getSerialNumber());
                if (visit != null) {
                    if (!visit.isCurrentlyVisiting()) {
                        visit.setIsCurrentlyVisiting(true);

                        // save the visit being resumed
                        LocalStorageManager storageClient = listenerRef != null ? listenerRef.get() : null;
                        if (storageClient != null) {
                            storageClient.putBeaconVisit(visit);
                        }

                        BCLog.Log.d(TAG, "did resume beacon visit %s", visit.getSerialNumber());
                    }

                    if (beacon.getBeaconMode() != null) {
                        visit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
                    }

                    visit.setBatteryLevel(beacon.getIntegerFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY"));
                    visit.setFirmwareUID(beacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_UID_KEY"));

                    // The visit cDist is the closest the beacon has been. Update it's current closest.
                    if (beacon.getAccuracy() > -0.5 &&
                            (visit.getCDist() == null || beacon.getAccuracy() < visit.getCDist())) {
                        // Accuracies at or below -0.5 are skipped, so one never becomes the
                        // closest distance. A null cDist takes the first accepted accuracy.
                        visit.setCDist(beacon.getAccuracy());
                        visit.setDeviceWasClosestAt(now);
                        visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
                    }

                    // If the beacon's known proximity to device is closer than the visit's cProx...
                    if (proximity.getValue() < visit.getCProx().getValue() && proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                        // Set the visit's current exit cProx date and rssi
                        // for when the beacon exits this closer proximity again:
                        visit.setEnteredCProxAt(now);
                        // Clearing the exit time lets a later move away record a fresh exit from
                        // this closer proximity.
                        visit.setExitedCProxAt(null);
                        visit.setCProx(proximity);
                        visit.setRSSIWhenCProxEntered(beacon.getRSSI());

                        // The visit has exited the current cProx:
                    } else if (visit.getExitedCProxAt() == null &&
                            (proximity.getValue() > visit.getCProx().getValue() ||
                                    proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                        // Only the first exit from the current cProx is recorded. Later farther or
                        // unknown readings leave the time and RSSI unchanged until a closer
                        // proximity is entered again.
                        visit.setExitedCProxAt(now);
                        visit.setRSSIWhenCProxExited(beacon.getRSSI());
                    }
                } else // Begin a new visit if the beacon has an immediate, near or far proximity:
                {
                    // An unknown proximity never begins a visit, and a beacon without a serial
                    // number cannot be keyed.
                    if (proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN && beacon.getSerialNumber() != null) {
                        BCBeaconVisit newVisit = createVisit(beacon);
                        visitsToPost.add(newVisit);
                        visitsBeganSerialNumbers.add(beacon.getSerialNumber());

                        BCLog.Log.d(TAG, "did begin beacon visit %s", newVisit.getSerialNumber());
                    }
                }

                if (beacon.getSerialNumber() != null) {
                    beaconsBySerial.put(beacon.getSerialNumber(), beacon);
                }
            }  // end for each beacon
        }

        // Store the new visits (if any)
        if (visitsToPost.size() > 0) {
            // Storage of new visits happens after the lock is released.
            LocalStorageManager storageClient = listenerRef != null ? listenerRef.get() : null;
            if (storageClient != null) {
                storageClient.putBeaconVisits(visitsToPost);
            }
        }

        // Observers are copied under their own lock so callbacks run without holding it. Observers
        // are notified even when the list is empty.
        List<MicroLocationCallback> observersCopy;
        synchronized (observers) {
            observersCopy = new ArrayList<>(observers.values());
        }

        // notify observers of began beacon visits
        for (MicroLocationCallback callback : observersCopy) {
            if (callback != null) {
                callback.onVisitsBegan(visitsBeganSerialNumbers);
            }
        }

        return beaconsBySerial;
    }

    /**
     * Re-marks the visit as ongoing with no end time before queuing it, so the begin post carries
     * an open visit.
     */
    private void postBeginVisit(BCBeaconVisit visit) {
        visit.setIsCurrentlyVisiting(true);
        visit.setEndedAt(null);
        visit.setEndedInBackground(isInBackground());
        visit.setDeviceUUID(deviceInfo.getDeviceUuid(ValteNorSDKService.getServiceContext()));

        BCLog.Log.d(TAG, "posting beacon visit on begin %s", visit.getSerialNumber());

        visitPoster.addBeaconVisit(visit);
    }

    /**
     * Runs without the visitsBySerial lock. ConcurrentHashMap iteration tolerates concurrent puts
     * and removes but may or may not see them. Every ongoing visit loses its last posted time,
     * even one not ranged in this batch.
     */
    void applyRangedUpdates(Map<String, BCBeaconInternal> updates) {

        for (BCBeaconVisit visit : visitsBySerial.values()) {
            if (visit.isCurrentlyVisiting()) {
                // Update the visit's info from the newly ranged beacon info.
                BCBeaconUpdates beacon = updates.get(visit.getSerialNumber());

                // Reset the 'last posted at' date until this visit is saved locally or posted to server again:
                visit.setLastPostedAt(null);

                // Only update visits whose beacon was ranged in this batch
                if (beacon != null) {
                    visit.setLastRangedAt(beacon.getLastDiscoveredAt());

                    visit.setEndedInBackground(isInBackground());

                    // store updated visit
                    LocalStorageManager storageClient = listenerRef != null ? listenerRef.get() : null;
                    if (storageClient != null) {
                        storageClient.putBeaconVisit(visit);
                    }
                }
            }
        }
    }

    /**
     * Only marks and queues the visit. The caller removes it from visitsBySerial.
     */
    private void endVisit(BCBeaconVisit visit) {
        visit.setIsCurrentlyVisiting(false);
        visit.setEndedAt(new Date());
        visit.setEndedInBackground(isInBackground());
        visit.setDeviceUUID(deviceInfo.getDeviceUuid(ValteNorSDKService.getServiceContext()));

        BCLog.Log.d(TAG, "posting beacon visit on end %s", visit.getSerialNumber());

        visitPoster.addBeaconVisit(visit);
    }

    /**
     * Ends the visits for the given serial numbers, stores them, removes them from memory and
     * notifies observers with the serials actually ended.
     */
    void endVisits(List<String> serialNumbers) {
        List<BCBeaconVisit> visitsToPost = new ArrayList<>();
        List<String> endedVisitSerialNumbers = new ArrayList<>();

        // when visit tracking is enabled, visits must have lasted a minimum time before they end
        boolean trackingEnabled = ServiceLocator.getInstance().getSettings().isVisitTrackingEnabled();

        synchronized (visitsBySerial) {
            for (String serialNumber : serialNumbers) {
                BCBeaconVisit visit = visitsBySerial.get(serialNumber);

                // With tracking on, a visit ends only after getMinimumVisitHoldingInterval ms have
                // passed since it was last ranged. With 30000 and a last range 20 s ago, it is
                // skipped and kept for a later removal.
                if (trackingEnabled) {
                    // Only end beacons after a minimum duration since the last ranged date to prevent periodic posts
                    if (visit == null || visit.getLastRangedAt() == null
                            || System.currentTimeMillis() - visit.getLastRangedAt().getTime()
                            <= ServiceLocator.getInstance().getSettings().getMinimumVisitHoldingInterval()) {
                        BCLog.Log.d(TAG, "beacon visit for beacon " + serialNumber
                                + " ends too soon since " + (visit != null ? visit.getBeganAt() : "UNKNOWN") + ", skipping.");
                        continue;
                    }
                } else if (visit == null) {
                    continue;
                }

                // A visit already marked as not visiting is not posted again, but it is still
                // removed and reported as ended.
                if (visit.isCurrentlyVisiting()) {
                    visitsToPost.add(visit);
                }

                endedVisitSerialNumbers.add(serialNumber);
            }

            // post the visits that ended
            postEndedVisits(visitsToPost);

            // Removal happens after posting, while the lock is still held, so no update can resume
            // these visits in between.
            for (String serialNumber : endedVisitSerialNumbers) {
                BCLog.Log.d(TAG, "did end beacon visit %s", serialNumber);
                visitsBySerial.remove(serialNumber);
            }
        }

        List<MicroLocationCallback> observersCopy;
        synchronized (observers) {
            observersCopy = new ArrayList<>(observers.values());
        }

        for (MicroLocationCallback callback : observersCopy) {
            if (callback != null) {
                callback.onVisitsEnded(endedVisitSerialNumbers);
            }
        }
    }

    private void postEndedVisits(List<BCBeaconVisit> visits) {

        for (BCBeaconVisit visit : visits) {
            endVisit(visit);
        }

        LocalStorageManager storageClient = listenerRef != null ? listenerRef.get() : null;
        if (storageClient != null) {
            storageClient.putBeaconVisits(visits);
        }
    }

    final boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    /**
     * When no BLE scanner exists, the visit is treated as background.
     */
    private boolean isInBackground() {
        BaseBleScanner bleScanner = ValteNorSDKService.getBLEScanner();
        return bleScanner != null ? bleScanner.isBackground() : true;
    }

    /**
     * Time since the last scan plus 40 s. For a scan 25 s ago this gives 65 s, so restore accepts
     * visits ranged in the last 65 s. With no scan yet, it is 40 s.
     */
    private long getRecentScanWindow() {
        BaseBleScanner bleScanner = ValteNorSDKService.getBLEScanner();
        if (bleScanner != null) {
            long lastScanAt = bleScanner.getLastScanTime();
            if (lastScanAt > 0) {
                BCLog.Log.d(TAG, "last scanned at %s", new Date(lastScanAt));
                return (System.currentTimeMillis() - bleScanner.getLastScanTime()) + DEFAULT_RECENT_SCAN_WINDOW;
            }
        }

        return DEFAULT_RECENT_SCAN_WINDOW;
    }

    final void restoreVisits() {
        synchronized (visitsBySerial) {
            // visits that have been 'seen' since this time are eligible to be tracked again
            Long gracePeriodTime = System.currentTimeMillis() - getRecentScanWindow();

            List<BCBeaconVisit> endedVisits = new ArrayList<>();

            // Loads open visits plus ended ones ranged inside the grace window, oldest range
            // first, so later rows for the same serial meet earlier ones already in memory.
            List<BCBeaconVisit> beaconVisits = queryVisits("endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc", new String[]{gracePeriodTime.toString()});
            if (beaconVisits == null) {
                return;
            }
            BCLog.Log.d(TAG, "loaded %d visits from local store", beaconVisits.size());

            // Place the beacon visit records from the beacon visit history table into local memory:
            for (BCBeaconVisit visit : beaconVisits) {
                if (visit.getSerialNumber() != null) {
                    BCBeaconVisit existingVisit = visitsBySerial.get(visit.getSerialNumber());
                    // A restored visit already exists:
                    if (existingVisit != null) {
                        BCLog.Log.d(TAG, "visit %s exists", visit.getSerialNumber());
                        // Existing visit began at the same time or later:
                        if (existingVisit.getBeganAt().getTime() - visit.getBeganAt().getTime() >= 0) {
                            visit.setEndedAt(existingVisit.getBeganAt());

                            endedVisits.add(visit);
                        } else {
                            existingVisit.setEndedAt(visit.getBeganAt());

                            endedVisits.add(existingVisit);
                            visitsBySerial.put(visit.getSerialNumber(), visit);
                        }
                    }
                    // New visit in the history table .. continue monitoring this visit:
                    else {
                        BCLog.Log.d(TAG, "visit %s does not exist", visit.getSerialNumber());
                        // A visit that had ended but was ranged within the grace window is tracked
                        // as ongoing again.
                        if (visit.getEndedAt() != null) {
                            visit.setIsCurrentlyVisiting(true);
                        }

                        visitsBySerial.put(visit.getSerialNumber(), visit);
                    }
                }
            }

            // end the superseded visits
            postEndedVisits(endedVisits);
        }
    }

    /**
     * Sends unposted stored visits to the poster; 259200000 ms is 3 days. Visits with a null
     * serial are skipped. Nothing happens when no store is set.
     */
    final void postStoredVisits() {
        // query for ended visits that began more than 3 days ago, or visits that ended after they were last posted, and post them
        List<BCBeaconVisit> unpostedVisits = queryVisits(
                "(beganAt < ? and endedAt is not null) or (endedAt > lastPostedAt)",
                new String[] { Long.valueOf(
                        System.currentTimeMillis() -
                        259200000L).toString() }
        );

        if (unpostedVisits == null) {
            return;
        }

        BCLog.Log.d(TAG, "posting %d unposted visits from local store", unpostedVisits.size());

        for (BCBeaconVisit visit : unpostedVisits) {
            if (visit.getSerialNumber() != null) {
                visitPoster.addBeaconVisit(visit);
            }
        }
    }

    public BCBeaconVisit getVisit(String key) {
        if (StringUtils.isBlank(key)) return null;

        return visitsBySerial.get(key);
    }

    /**
     * Held weakly. Once the store is collected, every save, query and prune here does nothing, so
     * the caller must keep it reachable.
     */
    public VisitTracker setStorage(LocalStorageManager storage) {
        listenerRef = new WeakReference<>(storage);
        return this;
    }

    public List<BCBeaconVisit> queryVisits(String selection, String[] selectionArgs) {
        LocalStorageManager storageClient = listenerRef != null ? listenerRef.get() : null;
        if (storageClient != null) {
            return storageClient.getBeaconVisits(selection, selectionArgs);
        }
        return null;
    }

    public void initialize() {
        ValteNorSDKService.registerServiceCallback(this.getClass().getName(), serviceCallback);
    }

    public void removeObserver(Object observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void addObserver(Object observer, MicroLocationCallback callback) {
        synchronized (observers) {
            observers.put(observer, callback);
        }
    }

    public void setVisitTrackingEnabled(boolean enabled) {
        synchronized (this.enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Ends and removes visits not ranged for over 2 minutes (120000 ms). A visit with a null last
     * ranged time is never purged here.
     */
    public void purgeStaleVisits() {
        synchronized (visitsBySerial) {
            if (visitsBySerial.size() > 0) {
                List<BCBeaconVisit> endedVisits = new ArrayList<>();

                for (BCBeaconVisit visit : visitsBySerial.values()) {
                    if (visit.getLastRangedAt() != null &&
                            System.currentTimeMillis() - visit.getLastRangedAt().getTime() > 2 * 60 * 1000) {
                        endedVisits.add(visit);
                    }
                }

                if (endedVisits.size() > 0) {
                    postEndedVisits(endedVisits);
                    for (BCBeaconVisit visit : endedVisits) {
                        visitsBySerial.remove(visit.getSerialNumber());
                    }
                }
            }
        }
    }

    /**
     * Added on top of the time since the last scan in getRecentScanWindow.
     */
    private final static long DEFAULT_RECENT_SCAN_WINDOW = 40000; // 40 seconds
}

/*
 * Queues logged events in memory, saves each one through a weakly held local store, and hands the
 * queue to the upload manager once a priority-based interval has passed. It also keeps trigger
 * handlers keyed by event identifier. `with` supplies the store, and `init` wires the
 * collaborators. `init` must run before `logEvent` or `postAllEvents`, and again after `cleanUp`,
 * which nulls them.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BCEventManager {
    private final static String TAG = "BCEventManager";

    /**
     * The low interval is 3,600,000 ms (one hour) and the high interval is 600,000 ms (ten
     * minutes).
     */
    private final static long BC_POST_EVENTS_INTERVAL_LOW_PRIORITY = 1000L * 60L * 60L; //milliseconds
    private final static long BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY = 1000L * 60L * 10L; //milliseconds
    private final static long BC_SAVE_EVENT_SUMMARIES_INTERVAL = 1000L * 30L; //milliseconds

    private final static String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";

    SiteManager mSiteManagerInternal;
    Map mEventMonitors;
    /**
     * Weak, so the store can be collected; every use checks the reference and its target and
     * silently skips storage when either is null.
     */
    WeakReference mLocalStorageManager;

    /**
     * Synchronized list; high-priority events are inserted at index 0, so they are uploaded first.
     */
    private List mLoggedEvents;
    private BeaconManagerInternal mBeaconManager;
    private Scanner mIdentityProvider;
    private UploadOperationManager mUploadOperationManager;
    /**
     * Stays null until the first flush that sends at least one event, and null makes the next
     * `logEvent` flush at once.
     */
    private Date mLastPostedEvents;

    private ScanEventAdapter mBeaconManagerCallback = new EventMonitorScanListener(this);

    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new EventManagerServiceCallback(this);

    private ValteNorSDKCallback mValteNorSDKCallback = new ForegroundEventFlushCallback(this);

    BCEventManager() {
        BCLog.Log.d(TAG, "BCEventManager constructor");
        // ConcurrentHashMap rejects null keys, so a trigger whose event identifier is null throws
        // NullPointerException in get, put or remove.
        mEventMonitors = new ConcurrentHashMap();
        mLoggedEvents = Collections.synchronizedList(new ArrayList());
    }

    /* package */ final void cleanUp() {
        mBeaconManager = null;
        mSiteManagerInternal = null;
        mUploadOperationManager = null;
        mIdentityProvider = null;
        mLoggedEvents.clear();
        mEventMonitors.clear();
    }

    public static BCEventManager getInstance() {
        return BCEventManager.SingletonHolder.instance;
    }

    /* package */ final void init() {
        // The beacon observer is registered under this class's name, which ties scan callbacks to
        // `mBeaconManagerCallback`.
        mIdentityProvider = ServiceLocator.getInstance().getScanner();
        mUploadOperationManager = ServiceLocator.getInstance().getAnalytics();
        mSiteManagerInternal = ServiceLocator.getInstance().getRequestManager();
        mBeaconManager = ServiceLocator.getInstance().getHandler();
        mBeaconManager.addObserver(this.getClass().getName(), mBeaconManagerCallback);
    }

    /* package */ final void postAllEvents() {
        // Iterating a synchronized list needs a manual lock on it; without the lock, a concurrent
        // `add` could throw ConcurrentModificationException. Each event is handed over and then
        // removed, and the timestamp changes only when the queue was non-empty.
        synchronized (mLoggedEvents) {
            if (mLoggedEvents.size() > 0) {
                for (Iterator iter = mLoggedEvents.iterator(); iter.hasNext(); ) {
                    BCEvent event = (BCEvent) iter.next();
                    mUploadOperationManager.addEvent(event);
                    iter.remove();
                }
                mLastPostedEvents = new Date();
            }
        }
    }

    /* package */ final void postUnPostedEventsFromLocalStore() {
        // Selects stored events that have never been posted. If no store is set, `events` is null
        // and only the existing queue is flushed.
        String selection = "lastPostedAt is null";

        List events = getStoredEventsForSelection(selection, null);
        if (events != null) {
            for (Iterator i = events.iterator(); i.hasNext(); ) {
                mLoggedEvents.add((BCEvent) i.next());
            }
        }

        postAllEvents();
    }

    /* package */ final void saveEventSummary(BCEventSummary eventSummary) {
        // The summary is dropped silently when there is no store.
        if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
            LocalStorageManager localStorageManager = (LocalStorageManager) mLocalStorageManager.get();
            localStorageManager.putEventSummary(eventSummary);
        }
    }

    public List getAllMonitoredEventIdentifiers() {
        // Returns a snapshot copy, so later monitor changes do not affect the returned list.
        return new ArrayList(mEventMonitors.keySet());
    }

    public int getNumberOfVisitsForSelection(String selection, String[] selectionArgs) {
        List results = getStoredEventsForSelection(selection, selectionArgs);
        // With no store, the result is null and is counted as 0.
        return results == null ? 0 : results.size();
    }

    public List getStoredEventsForSelection(String selection, String[] selectionArgs) {

        List result = null;

        if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
            LocalStorageManager localStorageManager = (LocalStorageManager) mLocalStorageManager.get();
            result = localStorageManager.getEvents(selection, selectionArgs);
        }

        return result;
    }

    public void logEvent(BCEvent event, BCEventManager.BCEventPriority priority) {

        // The device UUID is filled only when missing, but the session UUID below is always
        // overwritten with the current one.
        if (event.getDeviceUUID() == null) {
            event.setDeviceUUID(mIdentityProvider.getDeviceUuid(ValteNorSDKService.getServiceContext()));
        }
        event.setSessionUUID(mIdentityProvider.getSessionUuid());

        if (event.getCustomDeviceIdentifier() == null) {
            event.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        //save it
        if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
            // The event is persisted before it is queued, so it stays in the store even if the
            // process ends before upload.
            LocalStorageManager localStorageManager = (LocalStorageManager) mLocalStorageManager.get();
            localStorageManager.putEvent(event);
        }

        if (priority == BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            mLoggedEvents.add(0, event);
        } else {
            mLoggedEvents.add(event);
        }

        long postTimeout = BC_POST_EVENTS_INTERVAL_LOW_PRIORITY;

        if (priority == BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            postTimeout = BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY;
        }

        // Example: the last flush was 15 minutes ago. A high-priority event gives 900,000 >
        // 600,000, so the queue flushes. A normal event fails 900,000 > 3,600,000, so it waits. A
        // flush sends every queued event, whatever its priority.
        if (mLastPostedEvents == null || System.currentTimeMillis() - mLastPostedEvents.getTime() > postTimeout) {
            postAllEvents();
        }
    }

    public void monitorEventWithTrigger(BCTrigger trigger, BCEventManagerCallback callback) {
        monitorEventWithTrigger(trigger, false, callback);
    }

    public void monitorEventWithTrigger(BCTrigger trigger, boolean keepLastKnown, BCEventManagerCallback callback) {

        BCEventSummary eventSummary = null;

        //If keeping the last known state, check the monitors hash table first
        if (keepLastKnown) {
            // A live handler's summary is copied, so the new handler does not share a summary
            // object with the one it replaces. If there is no handler, the stored summary for the
            // identifier is read instead.
            EventTriggerHandler eventMonitor = (EventTriggerHandler) mEventMonitors.get(trigger.getEventIdentifier());
            if (eventMonitor != null) {
                eventSummary = eventMonitor.getSummary().copy();
            } else if (mLocalStorageManager != null && mLocalStorageManager.get() != null) {
                LocalStorageManager localStorageManager = (LocalStorageManager) mLocalStorageManager.get();
                eventSummary = localStorageManager.getEventSummary("eventIdentifier = ?", new String[]{trigger.getEventIdentifier()});
            }
        }

        //nothing was in the data store, make a new one
        if (eventSummary == null) {
            eventSummary = new BCEventSummary();
            eventSummary.setEventIdentifier(trigger.getEventIdentifier());
            eventSummary.setEventName(trigger.getEventName());
        }

        // Drops any handler already registered for this identifier, after its summary was read
        // above.
        removeMonitoredEvent(trigger.getEventIdentifier());

        final EventTriggerHandler eventHandler = new EventTriggerHandler();
        eventHandler.setTrigger(trigger);
        eventHandler.setCallback(callback);
        eventHandler.setSummary(eventSummary);
        // Sets the name from the trigger even when a reused summary already carries one.
        eventHandler.getSummary().setEventName(trigger.getEventName());

        mEventMonitors.put(trigger.getEventIdentifier(), eventHandler);
    }

    public void registerValteNorSDKCallback() {
        // Registered under this class's name as the key.
        ValteNorSDKService.registerCallback(this.getClass().getName(), mValteNorSDKCallback);
    }

    public void registerValteNorSDKServiceCallback() {
        ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
    }

    public void removeAllMonitoredEvents() {
        BCLog.Log.d(TAG, "removeAllMonitoredEvents");
        mEventMonitors.clear();
    }

    public void removeMonitoredEvent(String eventIdentifier) {
        BCLog.Log.d(TAG, "removeMonitoredEvent");
        mEventMonitors.remove(eventIdentifier);
    }

    public BCEventManager with(LocalStorageManager mgr) {
        // Only a weak reference is kept, so the caller must hold a strong reference to `mgr` for
        // storage to keep working.
        mLocalStorageManager = new WeakReference<LocalStorageManager>(mgr);
        return this;
    }

    public enum BCEventPriority {
        BC_EVENT_PRIORITY_NORMAL,
        BC_EVENT_PRIORITY_HIGH
    }

    //holds the shared instance
    static class SingletonHolder {

        /**
         * Created on first `getInstance` call, because the holder class is only initialized then.
         */
        final static BCEventManager instance = new BCEventManager();

    }
}

/*
 * Tracks beacon zones per site and reports zone enter, reenter, dwell, in-zone-during-range, exit
 * and site suspend or resume to a weakly held client callback. startMonitoringZones runs
 * initZoneMonitorInternal at once or after the SDK service starts; init parses site custom values
 * into per-site settings, registers a repeating trigger filtered by the zone keys, and listens for
 * beacon removal. Ranged events reach TriggeredEventHandler, which creates zone info here, and
 * removals reach checkExitZone. Both hold mSharedObjectLock while touching per-site state, the
 * zone beacon cache has its own lock, and suspend and resume times persist in shared preferences.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** @exclude */
class ZoneMonitorInternal {

    private static final String TAG = "BCZoneMonitorInternal";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///// private constants
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String ZONE_MONITOR_IDENTIFIER = "com.valtenor.zoneMonitor_internal";

    //site info keys
    private static final String BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoInZoneAfterTimeForZoneIdentifierKey";
    /**
     * Each per-site map holds up to four entries under these keys: zone ID to in-zone time range,
     * zone ID to dwell seconds, the suspension info, and zone ID to zone info.
     */
    private static final String BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY    = "BCSiteInfoDwellTimeForZoneIdentifierKey";
    private static final String BC_SITE_INFO_SUSPENSION_INFO_KEY                   = "BCSiteInfoSuspensionInfoKey";
    private static final String BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY     = "BCSiteInfoZoneInfoForZoneIdentifierKey";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///// suspensionInfoKeys
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY = "BCSuspensionInfoSuspensionTimeKey"; //Number (in seconds)
    /**
     * Suspension info holds the suspension length, an optional suspend-after date, an optional
     * resume-after date and the suspended flag.
     */
    private static final String BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY  = "BCSuspensionInfoSuspendAfterKey"; //Date
    private static final String BC_SUSPENSION_INFO_RESUME_AFTER_KEY   = "BCSuspensionInfoResumeAfterKey"; //Date
    private static final String BC_SUSPENSION_INFO_IS_SUSPENED_KEY    = "BCSuspensionInfoIsSuspendedKey";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///// zone info keys
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String BC_ZONE_INFO_ZONE_IDENTIFIER_KEY                 = "BCZoneInfoZoneIdentifierKey";    // String
    /**
     * TriggeredEventHandler uses these zone info key strings as literals, so a change here must be
     * made there too.
     */
    private static final String BC_ZONE_INFO_DWELL_STATUS_KEY                    = "BCZoneInfoDelegateDwellStatusKey";
    private static final String BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY = "BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey";
    private static final String BC_ZONE_INFO_OBJECT_KEY                          = "BCZoneInfoObjectKey";
    private static final String BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT               = "BCZoneInfoInZoneAfterBeginAt";

    //custom value key suffixes
    private static final String BC_DWELL_TIME_CV_KEY_SUFFIX          = "dwelltime"; // value in seconds
    /**
     * Site custom value keys are lowercased and split on "_"; a part equal to dwelltime or
     * inzoneaftertimerange makes the part before it the zone ID, e.g. "Lobby_DwellTime" sets zone
     * "lobby".
     */
    private static final String BC_INZONE_AFTER_TIME_KEY_SUFFIX      = "inzoneaftertimerange";
    private static final String BC_SUSPENSION_TIME_CV_KEY_SUFFIX     = "suspensiontime";

    //shared preference keys
    private static final String BC_ZONE_SUSPENED_AT = "BC_ZONE_SUSPENED_AT";
    /**
     * Stored as epoch milliseconds in the app's private preferences named after the package;
     * saveTime writes 0 for an absent time.
     */
    private static final String BC_ZONE_RESUMED_AT  = "BC_ZONE_RESUMED_AT";


    private BCEventManager mEventManager;
    /**
     * Site ID to a lazily created plain HashMap of site info; the outer ConcurrentHashMap rejects
     * null site IDs.
     */
    private Map mSiteInfoForSiteID;
    /**
     * The same list object is handed to the event filter and read by ZoneKeyPredicate;
     * stopMonitoringZones clears it.
     */
    List mZoneIdentifierKeys; // String list of monitored custom value keys
    /**
     * Guarded by beaconsLock and keyed by zone identifier alone, so equal zone IDs in different
     * sites share one list.
     */
    private Map mBeaconsForZoneIndentifier; // zone identifier: beacons list

    /**
     * In-memory copies of the persisted times, used when no service context is available.
     */
    private Date mSuspendedZoneMonitoringAt;
    private Date mResumedZoneMonitoringAt;

    /**
     * Weak, so the monitor does not keep the client alive; every callback site checks both the
     * reference and its target.
     */
    WeakReference mCallback;

    private BCEventManagerCallback mEventManagerCallback;
    private SiteCacheListener mZoneManagerSiteCallback;
    private ListListener mExitMonitorCallback;
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback;

    private boolean mIsZoneMonitoringEnabled = false;
    private final String mUniqueName = toString();

    private SiteManager mSiteManagerInternal;

    /**
     * Package-visible so TriggeredEventHandler locks the same object as checkExitZone and the
     * all-sites suspend and resume methods.
     */
    final Object mSharedObjectLock = new Object();
    private final Object beaconsLock = new Object();

    /**
     * Each listener keeps a reference back to this monitor, which it calls into.
     */
    private ZoneMonitorInternal() {
        mZoneManagerSiteCallback   = new SiteEventListener(this);
        mEventManagerCallback      = new TriggeredEventHandler(this);
        mExitMonitorCallback       = new ExitCheckListener(this);
        mValteNorSDKServiceCallback = new ServiceStateListener(this);

        mSiteInfoForSiteID         = new ConcurrentHashMap<>();
        mZoneIdentifierKeys        = Collections.synchronizedList(new ArrayList<String>());
        mBeaconsForZoneIndentifier = new HashMap<>();
    }

    /**
     * Copies the key list, so later changes to the caller's list are not seen.
     */
    protected ZoneMonitorInternal(BCZoneMonitorCallback callback, List zoneIdentifierKeys) {
        this();
        mCallback = new WeakReference<>(callback);
        mZoneIdentifierKeys.addAll(zoneIdentifierKeys);
    }

    /**
     * save beacons for checking zone exit
     *
     * @param beaconInternal BCBeaconInternal
     * @param zoneIndentifier String
     */
     final void cacheBeaconForZoneIdentifier(BCBeacon beaconInternal, String zoneIndentifier) {

        // Adds the beacon once per zone by an equals-based contains; entries leave only when
        // isZoneExit prunes them by serial number.
        synchronized (beaconsLock) {

            BCBeaconInternal beacon = (BCBeaconInternal) beaconInternal;

            List beacons = (List) mBeaconsForZoneIndentifier.get(zoneIndentifier);
            if (beacons == null) {
                beacons = new ArrayList();
                mBeaconsForZoneIndentifier.put(zoneIndentifier, beacons);
            }
            if (beacons != null && !beacons.contains(beacon)) {
                beacons.add(beacon);
            }
        }
    }

    /**
     * Check on beacon disappear whether zones were exited
     *
     * @param serialNumbers serial numbers of disappeared beacons
     */
    final void checkExitZone(List serialNumbers) {

        // Walks each known site's zone infos; exitZone prunes the removed serial numbers only for
        // zones currently inside and ranged at least once.
        BCLog.Log.d(TAG, "checkExitZone %d", serialNumbers.size());

        // Shares the ranging handler's lock, so an exit cannot interleave with an entry update.
        synchronized (mSharedObjectLock) {

            Date now = new Date();

            Iterator siteIDIterator = mSiteInfoForSiteID.keySet().iterator();
            while (siteIDIterator.hasNext()) {
                String siteID = (String) siteIDIterator.next();

                Map zoneInfoForZoneIdentifier = getZoneInfoForZoneIdentifierForSiteID(siteID);
                if (zoneInfoForZoneIdentifier == null) {
                    continue;
                }
                Iterator zoneIdentifiers = zoneInfoForZoneIdentifier.entrySet().iterator();
                while (zoneIdentifiers.hasNext()) {
                    Map.Entry     pair           = (Map.Entry) zoneIdentifiers.next();
                    String        zoneIdentifier = (String) pair.getKey();
                    Map zoneInfo = (Map) pair.getValue();
                    exitZone(zoneInfo, zoneIdentifier, serialNumbers);
                }
            }
        }
    }

    /**
     * Exits only a zone that is inside and has been ranged; with a null zoneIdentifier isZoneExit
     * returns true at once, which is how suspension force-exits every inside zone of a site.
     */
    private void exitZone(Map zoneInfo, String zoneIdentifier, List serialNumbers) {
        if (zoneInfo == null) {
            return;
        }

        BCZone zone = (BCZone) zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
        if (zone == null) {
            return;
        }

        if (zone.getZoneState().getValue() != BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {
            return;
        }

        if (zone.getLastRangedBeaconsInZoneAt() == null) {
            return;
        }

        // Example: the zone cache holds beacons A and B; removing A leaves B and no exit; a later
        // removal of B empties the list and the zone exits.
        if (isZoneExit(zoneIdentifier, serialNumbers)) {
            BCLog.Log.d(TAG, "exit zone %d", (String) zoneInfo.get(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY));

            // The callback fires while the zone still reads inside; its state and exit time change
            // afterwards.
            if (mCallback != null && mCallback.get() != null) {
                ((BCZoneMonitorCallback) mCallback.get()).didExitZone(zone);
            }

            zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_OUTSIDE);
            zone.setExitedZoneAt(new Date());
            // Re-arms dwell for the next stay; the in-zone status is re-armed only by the
            // handler's entry path when the begin time resets.
            zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, ZoneCallbackState.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
        }
    }

    /**
     * Returns dwell seconds, or null for blank IDs or a zone without a dwelltime key; the lookup
     * creates empty site info maps as a side effect.
     */
    final Integer getDwellTimeForZoneIdentifier(String zoneIdentifier, String siteID) {
        if (StringUtils.isBlank(siteID) || StringUtils.isBlank(zoneIdentifier)) {
            return null;
        }

        Map dwellTimeForZoneIdentifierForSiteID = getDwellTimeForZoneIdentifierForSiteID(siteID);

        return  (Integer) dwellTimeForZoneIdentifierForSiteID.get(zoneIdentifier);
    }

    private Map getDwellTimeForZoneIdentifierForSiteID(String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return null;
        }

        Map siteInfo = getSiteInfoForSiteID(siteID);

        Map dwellTimeForZoneIdentifier = (Map) siteInfo.get(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY);
        if (dwellTimeForZoneIdentifier == null) {
            dwellTimeForZoneIdentifier = new HashMap();
            siteInfo.put(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY, dwellTimeForZoneIdentifier);
        }

        return dwellTimeForZoneIdentifier;
    }

    /**
     * Never returns null: a zone without a configured range gets a 0..0 TimeRange, whose hasRange
     * is false. siteID must be non-null.
     */
    final TimeRange getInZoneDuringTimeRangeForZoneIdentifier(String zoneIdentifier, String siteID) {
        Map inZoneDuringTimeRangeForZoneIdentifierForSiteID = getInZoneDuringTimeRangeForZoneIdentifierForSiteID(siteID);

        TimeRange timeRange = (TimeRange) inZoneDuringTimeRangeForZoneIdentifierForSiteID.get(zoneIdentifier);
        if (timeRange == null) {
            timeRange = new TimeRange(this, 0, 0);
        }

        return timeRange;
    }

    private Map getInZoneDuringTimeRangeForZoneIdentifierForSiteID(String siteID) {
        Map siteInfo = getSiteInfoForSiteID(siteID);
        Map inZoneDuringTimeRangeForZoneIdentifier = (Map) siteInfo.get(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY);
        if (inZoneDuringTimeRangeForZoneIdentifier == null) {
            inZoneDuringTimeRangeForZoneIdentifier = new HashMap();
            siteInfo.put(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY, inZoneDuringTimeRangeForZoneIdentifier);
        }

        return inZoneDuringTimeRangeForZoneIdentifier;
    }

    /**
     * Creates and stores an empty site info map on first lookup, so any query adds the site to the
     * loops in checkExitZone and the all-sites methods.
     */
    private Map getSiteInfoForSiteID(String siteID) {
        Map siteInfoForTheSiteID = (Map) mSiteInfoForSiteID.get(siteID);

        if (siteInfoForTheSiteID == null) {
            siteInfoForTheSiteID = new HashMap();
            mSiteInfoForSiteID.put(siteID, siteInfoForTheSiteID);
        }

        return siteInfoForTheSiteID;
    }

    /**
     * Null when the site has no suspension info; only updateSiteInfosWithSites creates it, from a
     * suspensiontime custom value.
     */
    private Map getSuspensionInfoForSiteID(String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return null;
        }

        Map siteInfo = getSiteInfoForSiteID(siteID);
        return (Map) siteInfo.get(BC_SITE_INFO_SUSPENSION_INFO_KEY);
    }

    /**
     * Uses identity-based toString so the listener and service callback registrations share one
     * key per instance. The key is kept, as the service holds its callbacks' keys weakly.
     */
    private String getUniqueName() {
        BCLog.Log.d(TAG, "unique name %s", mUniqueName);
        return mUniqueName;
    }

    /**
     * A non-null result means the zone has been entered in this site; TriggeredEventHandler treats
     * null as a first entry.
     */
    final Map getZoneInfoForZoneIdentifier(String zoneIdentifier, String siteID) {

        if (StringUtils.isBlank(siteID) || StringUtils.isBlank(zoneIdentifier)) {
            return null;
        }

        Map zoneInfoForZoneIdentifier = getZoneInfoForZoneIdentifierForSiteID(siteID);

        if (zoneInfoForZoneIdentifier != null) {
            return  (Map) zoneInfoForZoneIdentifier.get(zoneIdentifier);
        }

        return null;
    }

    private Map getZoneInfoForZoneIdentifierForSiteID(String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return null;
        }

        Map siteInfo = getSiteInfoForSiteID(siteID);

        Map zoneInfoForZoneIdentifier = (Map) siteInfo.get(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY);
        if (zoneInfoForZoneIdentifier == null) {
            zoneInfoForZoneIdentifier = new HashMap();
            siteInfo.put(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY, zoneInfoForZoneIdentifier);
        }

        return zoneInfoForZoneIdentifier;
    }

    /**
     * Order matters: the cache listener is set before the cached sites are copied so later syncs
     * also update settings, and settings are parsed before the trigger starts so the first events
     * see dwell and suspension values; exit listening starts last.
     */
    final void initZoneMonitorInternal() {
        BCLog.Log.d(TAG, "initZoneMonitorInternal called.");

        mEventManager = BCEventManager.getInstance();
        mSiteManagerInternal = ServiceLocator.getInstance().getRequestManager();
        mSiteManagerInternal.setCacheListener(mZoneManagerSiteCallback);

        updateSiteInfosWithSites(mSiteManagerInternal.copyCachedSites());

        monitorZoneIdentifierKeys();

        mIsZoneMonitoringEnabled = true;

        startMonitoringZoneExit();
    }

    /**
     * Removes from the zone's cached beacons those whose serial number disappeared and reports an
     * exit only when none remain; an unknown or empty list gives false.
     */
    private boolean isZoneExit(String zoneIdentifier, List serialNumbers) {

        if (zoneIdentifier == null) {
            return true;
        }

        boolean isOutOfZone = false;

        synchronized (beaconsLock) {

            List beaconsInZone = (List) mBeaconsForZoneIndentifier.get(zoneIdentifier);

            if (beaconsInZone == null) {
                return isOutOfZone;
            }

            if (beaconsInZone.isEmpty()) {
                return isOutOfZone;
            }

            Iterator beaconsInZoneIterator = beaconsInZone.iterator();

            while (beaconsInZoneIterator.hasNext()) {
                BCBeaconInternal beaconInZone = (BCBeaconInternal) beaconsInZoneIterator.next();
                String serialNumberInZone = beaconInZone.getSerialNumber();
                if (serialNumberInZone != null && serialNumbers.contains(serialNumberInZone)) {
                    beaconsInZoneIterator.remove();
                }
            }

            return beaconsInZone.isEmpty();
        }
    }

    // utility
    final boolean isZoneMonitoringSuspendedInSiteID(String siteID, boolean shouldResumeExpiredSuspensionTime) {
        // With shouldResumeExpiredSuspensionTime true this is not a pure query: a suspension whose
        // resume time is missing or past is lifted without respecting suspension time, and false
        // is returned. Example: resumeAt 10:00 and now 10:05 resumes the site.
        BCLog.Log.d(TAG, "isZoneMonitoringSuspendedInSiteID");
        if (StringUtils.isBlank(siteID)) {
            return false;
        }

        Map suspensionInfo = getSuspensionInfoForSiteID(siteID);

        if (suspensionInfo == null) {
            return false;
        }

        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);

        if (isSuspended == null || !isSuspended) { // no suspension info, thus not suspended
            return false;
        }

        if (shouldResumeExpiredSuspensionTime) {
            Date resumeAt = (Date) suspensionInfo.get(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);

            // resuming zone monitoring if the expect resuming time has passed
            // if we don't have an expect resuming time, then just leave the site alone so that it will be resumed properly
            if (resumeAt == null || System.currentTimeMillis() > resumeAt.getTime()) {
                // Passing false drops the suspend-after date, so the site may be suspended again
                // as soon as shouldSuspendZoneMonitoringInSiteID's other conditions hold.
                resumeZoneMonitoringInSiteID(siteID, false);
                return false;
            }
        }

        return true;
    }

    /**
     * Removing the trigger under the fixed identifier first makes a repeated init replace it
     * rather than add a second one; the repeat count is set to the largest int.
     */
    private void monitorZoneIdentifierKeys() {
        //stop monitoring previous event
        mEventManager.removeMonitoredEvent(ZONE_MONITOR_IDENTIFIER);

        //start monitoring beacons
        //filter by atomic value keys
        BCEventFilter filterForValueKeys = BCEventFilter.filterByCategoriesWithCustomValueKeys(mZoneIdentifierKeys);

        //start monitoring for registered trigger id
        BCTrigger trig = new BCTrigger(ZONE_MONITOR_IDENTIFIER, Arrays.asList(new IBCEventFilter[] { filterForValueKeys }));
        trig.setRepeatCount(Integer.MAX_VALUE);
        mEventManager.monitorEventWithTrigger(trig, mEventManagerCallback);
    }

    /**
     * Falls back to the in-memory value without a context; an unset preference reads as 0, giving
     * the epoch date rather than null.
     */
    private Date readResumedAt() {
        //read app persistant storage and restore self zone timer
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return mResumedZoneMonitoringAt;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return mResumedZoneMonitoringAt;
        }

        Long resumedAt = prefs.getLong(BC_ZONE_RESUMED_AT, 0);
        if (resumedAt != null) {
            mResumedZoneMonitoringAt = new Date(resumedAt);
        } else {
            mResumedZoneMonitoringAt = null;
        }

        return mResumedZoneMonitoringAt;
    }

    /**
     * Here 0 means unset and yields null.
     */
    private Date readSuspendedAt() {
        //read app persistant storage and restore self zone timer
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return mSuspendedZoneMonitoringAt;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return mSuspendedZoneMonitoringAt;
        }

        Long suspendedAt = prefs.getLong(BC_ZONE_SUSPENED_AT, 0);

        if (suspendedAt == null || suspendedAt == 0) {
            mSuspendedZoneMonitoringAt = null;
        } else {
            mSuspendedZoneMonitoringAt = new Date(suspendedAt);
        }

        return mSuspendedZoneMonitoringAt;
    }

    /**
     * Called when a site no longer carries a valid suspensiontime value, which also clears any
     * active suspension for it.
     */
    private void removeSuspensionInfoForSiteID(String siteID) {
        if (StringUtils.isBlank(siteID)) {
            return;
        }

        Map siteInfo = getSiteInfoForSiteID(siteID);
        siteInfo.remove(BC_SITE_INFO_SUSPENSION_INFO_KEY);
    }

    /**
     * With shouldRespectSuspensionTime true the site gets a suspend-after date suspensionTime
     * seconds ahead, e.g. 600 gives ten minutes before it may be suspended again; with false the
     * date is removed. The willResume callback needs the site in the cache.
     */
    private void resumeZoneMonitoringInSiteID(String siteID, boolean shouldRespectSuspensionTime) {
        BCLog.Log.d(TAG, "resumeZoneMonitoringInSiteID");

        Map suspensionInfo = getSuspensionInfoForSiteID(siteID);

        if (suspensionInfo == null) {
            return;
        }

        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);

        if (isSuspended != null && isSuspended) {
            BCSiteInternal site = ServiceLocator.getInstance().getRequestManager().getCachedSite(siteID);

            BCLog.Log.d(TAG, "Resuming zone monitoring for site: %s", site == null ? siteID : site.getName());

            if (site != null && mCallback != null && mCallback.get() != null) {
                ((BCZoneMonitorCallback) mCallback.get()).willResumeMonitoringInSite(site);
            }

            Long suspensionTime;
            if (shouldRespectSuspensionTime && (suspensionTime = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY)) != null) {
                Date suspendAfter = new Date(suspensionTime * 1000 + System.currentTimeMillis());
                suspensionInfo.put(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY, suspendAfter);
            } else {
                suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
            }

            suspensionInfo.remove(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
            suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
        } else {
            BCLog.Log.d(TAG, "site is not suspended at this moment");
        }
    }

    /**
     * Stamps one of the two times with now and clears the other, then persists both with commit,
     * which writes synchronously.
     */
    private void saveTime(boolean isResumingMonitoring) {

        if (isResumingMonitoring) {
            mResumedZoneMonitoringAt = new Date();
            mSuspendedZoneMonitoringAt = null;
        } else {
            mResumedZoneMonitoringAt = null;
            mSuspendedZoneMonitoringAt = new Date();
        }

        //persist suspend and resume times in app storage
        Context context = ValteNorSDKService.getServiceContext();

        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(BC_ZONE_SUSPENED_AT, mSuspendedZoneMonitoringAt == null ? 0 : mSuspendedZoneMonitoringAt.getTime());
        editor.putLong(BC_ZONE_RESUMED_AT, mResumedZoneMonitoringAt == null ? 0 : mResumedZoneMonitoringAt.getTime());

        editor.commit();
    }

    /**
     * zoneId is a lowercased key part, matching the lowercased zone IDs the handler looks up.
     */
    private void setDwellTime(Integer dwellTime, String zoneId, String siteID) {
        Map dwellTimeForZoneIdentifierForSiteID = getDwellTimeForZoneIdentifierForSiteID(siteID);
        dwellTimeForZoneIdentifierForSiteID.put(zoneId, dwellTime);
    }

    private void setSuspensionInfo(Map suspensionInfo, String siteID) {
        if (StringUtils.isBlank(siteID) || suspensionInfo == null) {
            return;
        }

        Map siteInfo = getSiteInfoForSiteID(siteID);
        siteInfo.put(BC_SITE_INFO_SUSPENSION_INFO_KEY, suspensionInfo);
    }

    /**
     * Replaces any existing record for the zone.
     */
    final void setZoneInfo(Map zoneInfo, String zoneIdentifier, String siteID) {
        Map zoneInfoForZoneIdentifierForSiteID = getZoneInfoForZoneIdentifierForSiteID(siteID);

        if (zoneInfoForZoneIdentifierForSiteID != null) {
            zoneInfoForZoneIdentifierForSiteID.put(zoneIdentifier, zoneInfo);
        }
    }

    // utility
    final boolean shouldSuspendZoneMonitoringInSiteID(String siteID) {
        // True only for a site with suspension info that is not suspended, whose last persisted
        // resume is not within the last suspensionTime seconds, and whose suspend-after date is
        // absent or past.
        BCLog.Log.d(TAG, "shouldSuspendZoneMonitoringForZone");

        Map suspensionInfo = getSuspensionInfoForSiteID(siteID);

        if (suspensionInfo == null) {
            return false;
        }

        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if (isSuspended == null || isSuspended) {
            return false;
        }

        Long suspensionTime = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
        Date suspendAfter = (Date) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);

        Date resumedZoneMonitroingAT = readResumedAt();
        // Example: suspensionTime 600 and a resume 300 s ago gives 300000 < 600000 ms, so no
        // suspension; after 700 s the check passes. An unset preference reads as epoch and never
        // blocks.
        if (resumedZoneMonitroingAT != null && resumedZoneMonitroingAT.getTime() > System.currentTimeMillis() - suspensionTime * 1000) { //not suspend if within resumed suspension time
            return false;
        } else { //should suspend
            if (suspendAfter == null) { // can passively suspend if no limitation
                return true;
            }

            if (System.currentTimeMillis() > suspendAfter.getTime()) {
                return true;
            }
        }

        return false;
    }

    private void startMonitoringZoneExit() {
        // Beacon removals then reach checkExitZone through ExitCheckListener.
        ServiceLocator.getInstance().getDeviceInfo().addListener(getUniqueName(), mExitMonitorCallback);
    }

    final void suspendZoneMonitoringInSiteID(String siteID) {
        // Needs existing suspension info. resumeAfter is now plus suspensionTime seconds, e.g. 900
        // gives fifteen minutes. An already suspended site only has its resume date moved;
        // otherwise the cached site is required, the client is told, flags are set and every
        // inside, ranged zone of the site is force-exited.
        BCLog.Log.d(TAG, "suspendZoneMonitoringInSiteID");

        Map suspensionInfo = getSuspensionInfoForSiteID(siteID);

        if (suspensionInfo == null) {
            return;
        }

        Boolean isSuspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        Long suspensionTime = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);

        Date resumeAfter    = new Date(suspensionTime * 1000 + System.currentTimeMillis()); // calculate new resume date

        if (isSuspended != null && isSuspended) { //already suspended.. check for config changes
            BCLog.Log.d(TAG, "suspend site until %s", resumeAfter.toString());
            suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAfter);
        } else {
            BCSiteInternal site = ServiceLocator.getInstance().getRequestManager().getCachedSite(siteID);
            if (site == null) {
                return;
            }

            BCLog.Log.d(TAG, "suspendZoneMonitoringInSite:%s", site.getName());
            BCLog.Log.d(TAG, "suspend site %s until %s", site.getName(), resumeAfter.toString());

            if (mCallback != null && mCallback.get() != null) {
                ((BCZoneMonitorCallback) mCallback.get()).willSuspendMonitoringInSite(site, resumeAfter);
            }

            suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
            suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAfter);
            suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);

            Map zoneInfoForZoneIdentifierForSiteID = getZoneInfoForZoneIdentifierForSiteID(siteID);
            if (zoneInfoForZoneIdentifierForSiteID != null && zoneInfoForZoneIdentifierForSiteID.size() > 0) {
                Iterator zoneInfoForZoneIdentifierItor = zoneInfoForZoneIdentifierForSiteID.values().iterator();
                while (zoneInfoForZoneIdentifierItor.hasNext()) {
                    Map zoneInfo = (Map) zoneInfoForZoneIdentifierItor.next();
                    // A null identifier makes isZoneExit return true, so the exit needs no beacon
                    // removal and the beacon cache is left as is.
                    exitZone(zoneInfo, null, null);
                }
            }
        }
    }

    /**
     * Re-parses each synced or restored site's custom values into dwell times, in-zone ranges and
     * suspension info; settings for keys no longer present are kept, except suspension info, which
     * is removed when the site has no valid suspensiontime value.
     */
    final void updateSiteInfosWithSites(List sites) {
        Iterator sitesIterator = sites.iterator();
        while (sitesIterator.hasNext()) {
            BCSiteInternal site = (BCSiteInternal) sitesIterator.next();
            if (!site.isSyncedOrRestored() || site == null || site.getCustomValues() == null) {
                continue;
            }
            Boolean didFindSuspensionInfo = false;
            BCCustomValue [] customValues = site.getCustomValues();
            for (BCCustomValue customValue : customValues) {
                // The key is lowercased before splitting, e.g. "Lobby_DwellTime" gives [lobby,
                // dwelltime].
                String[] keyParts = customValue.getKey().toLowerCase(Locale.US).split("_");
                if (keyParts == null || keyParts.length <= 1) {
                    // Keys without "_" matter only as the suspension setting, compared exactly
                    // against the original key.
                    if (customValue.getKey().equals(BC_SUSPENSION_TIME_CV_KEY_SUFFIX)) {
                        try {
                            Long suspensionTime = Long.valueOf(customValue.getValue());

                            Map suspensionInfo = getSuspensionInfoForSiteID(site.getSiteID());
                            // Existing suspension info keeps its current state and only takes the
                            // new length.
                            if (suspensionInfo != null) {
                                suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);
                            } else {
                                suspensionInfo = new HashMap();
                                suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);

                                Date suspendedAT = readSuspendedAt();

                                // Restores a persisted suspension. Example: length 600 s,
                                // suspended 200 s ago: still suspended, resuming 400 s from now at
                                // suspendedAt plus 600 s.
                                if (suspendedAT != null && suspendedAT.getTime() > (System.currentTimeMillis() - ((long) suspensionTime) * 1000)) {
                                    //still within suspension time
                                    Date resumeAT = new Date(suspendedAT.getTime() + suspensionTime * 1000);
                                    suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
                                    suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAT);
                                } else {
                                    suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
                                }

                                setSuspensionInfo(suspensionInfo, site.getSiteID());
                            }
                            didFindSuspensionInfo = true;
                        } catch (NumberFormatException e) {
                            // An unparsable length does not set didFindSuspensionInfo, so without
                            // another valid value the info is removed below.
                            continue;
                        }
                    }
                    continue;
                }

                List keyPatternList = Arrays.asList(keyParts);
                int dwellTimeIndex = keyPatternList.indexOf(BC_DWELL_TIME_CV_KEY_SUFFIX);
                int inZoneDuraingTimeRangeIndex = keyPatternList.indexOf(BC_INZONE_AFTER_TIME_KEY_SUFFIX);

                String zoneId = null; // parser zone id
                // A key naming both markers is read as dwell time; only the part right before the
                // marker becomes the zone ID, so a marker at index 0 is ignored.
                if (dwellTimeIndex >= 1) {
                    zoneId = (String) keyPatternList.get(dwellTimeIndex - 1);
                    String value = customValue.getValue();
                    try {
                        Integer dwellTime = Integer.valueOf(value);
                        BCLog.Log.d(TAG, "dwellTime: %d", dwellTime);
                        setDwellTime(dwellTime, zoneId, site.getSiteID());
                    } catch (NumberFormatException e) {
                        continue;
                    }

                } else if (inZoneDuraingTimeRangeIndex >= 1) {
                    zoneId = (String) keyPatternList.get(inZoneDuraingTimeRangeIndex - 1);

                    // The value is "min,max" in seconds, stored in milliseconds; e.g. "300,60"
                    // becomes 60000..300000 after TimeRange orders it. Any other number of parts
                    // is ignored.
                    String[] timeRangeStrings = customValue.getValue().split(",");
                    if (timeRangeStrings.length == 2) {
                        try {
                            long minTime = Long.parseLong(timeRangeStrings[0]) * 1000;
                            long maxTime = Long.parseLong(timeRangeStrings[1]) * 1000;

                            TimeRange timeRange = new TimeRange(this, minTime, maxTime);
                            Map inZoneDuringTimeRangeForZoneIdentifierForSiteID = getInZoneDuringTimeRangeForZoneIdentifierForSiteID(site.getSiteID());
                            inZoneDuringTimeRangeForZoneIdentifierForSiteID.put(zoneId, timeRange);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                    }
                }
            }

            if (!didFindSuspensionInfo) {
                removeSuspensionInfoForSiteID(site.getSiteID());
            }
        }
    }

    //utility
    protected void resumeMonitoringZonesInAllSites() {
        // Persists the resume time first, so shouldSuspendZoneMonitoringInSiteID's window counts
        // from now; each suspended site resumes with a fresh suspend-after date.
        synchronized (mSharedObjectLock) {
            saveTime(true);

            Iterator iterator = mSiteInfoForSiteID.keySet().iterator();
            while (iterator.hasNext()) {
                String siteID = (String) iterator.next();

                if (isZoneMonitoringSuspendedInSiteID(siteID, false)) {
                    resumeZoneMonitoringInSiteID(siteID, true);
                }
            }
        }
    }

    /**
     * Start monitoring zone enter and exit. This method needs to be called to start zone monitoring.
     */
    protected void startMonitoringZones() {
        // No context means the service has not started; ServiceStateListener runs init once it
        // does.
        if (ValteNorSDKService.getServiceContext() == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerServiceCallback(getUniqueName(), mValteNorSDKServiceCallback);
        } else {
            initZoneMonitorInternal();
        }
    }

    /**
     * Stop monitoring zones
     */
    protected void stopMonitoringZones() {
        // Clearing the key list, which ZoneKeyPredicate reads, makes later events match no zone.
        mIsZoneMonitoringEnabled = false;
        mZoneIdentifierKeys.clear();
        mCallback.clear();
    }

    //utility
    protected void suspendMonitoringZonesInAllSites() {
        // Sites without suspension info are skipped by suspendZoneMonitoringInSiteID; the
        // suspended time is persisted afterwards for readSuspendedAt on the next site parse.
        synchronized (mSharedObjectLock) {
            Iterator iterator = mSiteInfoForSiteID.keySet().iterator();
            while (iterator.hasNext()) {
                String siteID = (String) iterator.next();
                suspendZoneMonitoringInSiteID(siteID);
            }
            saveTime(false);
        }
    }
}

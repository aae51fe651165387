/*
 * Processes each ranged event from the zone trigger while holding the monitor's shared lock. For
 * every beacon in a site that is not suspended and has been synced or restored, each category
 * custom value with a monitored zone key names a zone (its lowercased value). The per-site zone
 * info record is created on first sight, then at most one of entry or reentry, dwell, or
 * in-zone-during-range handling runs. Beacons are grouped by site and zone and cached for exit
 * detection, and a second pass sends one didRangeBeacons call per zone.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class TriggeredEventHandler implements BCEventManagerCallback {
    final ZoneMonitorInternal zoneMonitor;
    TriggeredEventHandler (ZoneMonitorInternal monitor) { zoneMonitor = monitor; }

    /**
     * Compares the time since the zone's last entry with dwellTime in seconds. Example: dwellTime
     * 30, entered 10:00:00; at 10:00:31 the gap is 31000 > 30000 and didDwellInZone fires, while
     * at exactly 10:00:30 it does not. The status is marked called even with no client, so dwell
     * is not checked again until exitZone resets it.
     */
    private void checkDwellTime(BCZone zone, Integer dwellTime, Map zoneInfo, Date now) {
        Date lastEnteredZoneAt = zone.getLastEnteredZoneAt();
        BCLog.Log.d("BCZoneMonitorInternal", "dwell - lastEntered at %s now: %s", lastEnteredZoneAt, now);
        if (now.getTime() - lastEnteredZoneAt.getTime() > dwellTime * 1000) {
            BCLog.Log.d("BCZoneMonitorInternal", "dwell in zone %s", zone.getIdentifier());
            if (zoneMonitor.mCallback != null && zoneMonitor.mCallback.get() != null) {
                ((BCZoneMonitorCallback) zoneMonitor.mCallback.get()).didDwellInZone(zone, dwellTime);
            }
            zoneInfo.put("BCZoneInfoDelegateDwellStatusKey", ZoneCallbackState.BC_ZONE_MONITOR_CALLED_CALLBACK);
        }
    }

    /**
     * The flag is true on a first entry and gives didEnterZone. False means a
     * known zone was outside, and gives didReenterZone. State is set to inside before either
     * callback.
     */
    private void handleZoneEntry(BCZone zone, String siteID, boolean firstEntry, Date now) {
        // Inside is set before the callbacks, so the client receives the zone in its new state.
        zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_INSIDE);
        zone.increaseEntryCount();

        if (!firstEntry) {
            zone.setReenteredZoneAt(now);
            BCLog.Log.d("BCZoneMonitorInternal", "reenter zone %s @ %s", zone.getIdentifier(), now);
            if (zoneMonitor.mCallback != null && zoneMonitor.mCallback.get() != null) {
                ((BCZoneMonitorCallback) zoneMonitor.mCallback.get()).didReenterZone(zone);
            }
        } else {
            BCLog.Log.d("BCZoneMonitorInternal", "enter zone %s", zone.getIdentifier());
            if (zoneMonitor.mCallback != null && zoneMonitor.mCallback.get() != null) {
                ((BCZoneMonitorCallback) zoneMonitor.mCallback.get()).didEnterZone(zone);
            }
        }

        // Checked after the entry callback, so the client hears of the entry before the site may
        // be suspended, which force-exits its zones.
        if (zoneMonitor.shouldSuspendZoneMonitoringInSiteID(siteID)) {
            zoneMonitor.suspendZoneMonitoringInSiteID(siteID);
        }
    }

    @Override
    public void onTriggeredEvent(BCTriggeredEvent event) {

        // One timestamp for the whole event, so every zone touched in it records the same time.
        Date now        = new Date();

        SiteManager requestManager = ServiceLocator.getInstance().getRequestManager();

        List beacons = event.getFilteredMicroLocation().getBeacons();

        // Site ID to (zone identifier to beacons), filled in the first pass and reported in the
        // second.
        Map beaconInSites = new HashMap();
        ZoneKeyPredicate zonePredicate = new ZoneKeyPredicate(this);

        // checkExitZone and the all-sites suspend and resume methods lock the same object, so
        // exits and suspensions cannot interleave with these zone info updates.
        synchronized (zoneMonitor.mSharedObjectLock) {

            for (BCBeacon beacon : (List<BCBeacon>) beacons) {
                final BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;
                //suspended site's zone events are ignored
                if (zoneMonitor.isZoneMonitoringSuspendedInSiteID(beaconInternal.getSiteID(), true)) {
                    // The check above passes true, so a suspension whose resume time has passed is
                    // lifted there and the beacon is processed; only sites still suspended are
                    // skipped.
                    continue;
                }

                BCSiteInternal site = requestManager.getCachedSite(beaconInternal.getSiteID());

                // updateSiteInfosWithSites parses settings only from synced or restored sites, so
                // beacons of other sites are ignored.
                if (!site.isSyncedOrRestored()) {
                    continue;
                }

                // Ranging in a site whose suspension conditions are met suspends it now and skips
                // this beacon.
                if (zoneMonitor.shouldSuspendZoneMonitoringInSiteID(beaconInternal.getSiteID())) {
                    zoneMonitor.suspendZoneMonitoringInSiteID(beaconInternal.getSiteID());
                    continue;
                }

                BCCategory []categories = beaconInternal.getCategories();
                final int beaconCategoryCount = categories.length;
                for (int categoryIndex = 0; categoryIndex < beaconCategoryCount; categoryIndex++) {
                    BCCategory category = categories[categoryIndex];
                    List filteredZoneCustomValue = BeaconListFilters.filterByPredicate(Arrays.asList(category.getCustomValues()), zonePredicate);

                    Iterator customValueIterator = filteredZoneCustomValue.iterator();
                    while (customValueIterator.hasNext()) {
                        BCCustomValue customValue = (BCCustomValue) customValueIterator.next();
                        if(StringUtils.isBlank(customValue.getValue())) {
                            continue;
                        }

                        // Lowercased with a fixed locale to match zone IDs parsed from site custom
                        // value keys, which are lowercased the same way, so "Lobby" and "lobby"
                        // are one zone.
                        String zoneIdentifier = customValue.getValue().toLowerCase(Locale.US);

                        Map zoneInfo = null;
                        boolean isFirstTimeEnter = false;
                        // No zone info for this identifier in this site means the zone has never
                        // been entered there.
                        if ((zoneInfo = zoneMonitor.getZoneInfoForZoneIdentifier(zoneIdentifier, site.getSiteID())) == null) {
                            isFirstTimeEnter = true;
                        }

                        //first time enter zone
                        if (isFirstTimeEnter) {
                            // The new record starts with both one-shot statuses not called and is
                            // stored in the monitor before any callback, so later events and exit
                            // checks find it.
                            BCZone zone = new BCZone();
                            zone.setZoneSite(site);
                            zone.setZoneId(zoneIdentifier);
                            zone.setEnteredZoneAt(now);
                            zoneInfo = new HashMap();
                            // Stores the custom value key, not the zone ID.
                            zoneInfo.put("BCZoneInfoZoneIdentifierKey", customValue.getKey());
                            zoneInfo.put("BCZoneInfoDelegateDwellStatusKey", ZoneCallbackState.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                            zoneInfo.put("BCZoneInfoObjectKey", zone);
                            zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneCallbackState.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);

                            zoneMonitor.setZoneInfo(zoneInfo, zoneIdentifier, site.getSiteID());
                        }

                        final BCZone currentZone                    = (BCZone) zoneInfo.get("BCZoneInfoObjectKey");
                        // dwellTime is null when the site configures none; the time range is never
                        // null but may be empty.
                        final Integer dwellTime                     = zoneMonitor.getDwellTimeForZoneIdentifier(zoneIdentifier, site.getSiteID());
                        final ZoneCallbackState dwellState          = (ZoneCallbackState) zoneInfo.get("BCZoneInfoDelegateDwellStatusKey");
                        final TimeRange inZoneDuringTimeRange       = zoneMonitor.getInZoneDuringTimeRangeForZoneIdentifier(zoneIdentifier, site.getSiteID());
                        final ZoneCallbackState inZoneDuringTimeRangeStatus = (ZoneCallbackState) zoneInfo.get("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey");

                        //enter or reenter zone
                        if (isFirstTimeEnter || currentZone.getZoneState().getValue() != BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue()) {

                            // The begin time anchors the in-zone duration and survives short
                            // exits. Example with a 60..300 s range: entered at 10:00:00, exited,
                            // back at 10:01:40 keeps the anchor (100000 ms is not past 300000);
                            // back at 10:06:40 (400000 ms) resets it to now and re-arms the
                            // callback.
                            final Date inZoneAT = (Date) zoneInfo.get("BCZoneInfoInZoneAfterBeginAt");

                            if (inZoneAT == null) {
                                zoneInfo.put("BCZoneInfoInZoneAfterBeginAt", now);
                                zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneCallbackState.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                            } else if (inZoneDuringTimeRange != null && inZoneDuringTimeRange.hasRange() && (now.getTime() - inZoneAT.getTime()) > inZoneDuringTimeRange.endMillis) {
                                //if there is gap between reenter and entering, reset in zone begin at time
                                zoneInfo.put("BCZoneInfoInZoneAfterBeginAt", now);
                                zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneCallbackState.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                            }

                            handleZoneEntry(currentZone, beacon.getSiteID(), isFirstTimeEnter, now);

                        } else if (dwellTime != null && dwellState == ZoneCallbackState.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {
                            //check dwell time
                            checkDwellTime(currentZone, dwellTime, zoneInfo, now);
                        } else if (inZoneDuringTimeRange != null && inZoneDuringTimeRange.hasRange() && inZoneDuringTimeRangeStatus == ZoneCallbackState.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK) {
                            // Reached only when the zone is inside and dwell is unconfigured or
                            // already fired, so the in-zone callback never precedes a pending
                            // dwell callback.
                            Date inZoneAT = null;
                            long durationInZone = -1;
                            // A missing begin time throws a NullPointerException, caught here;
                            // durationInZone stays -1 and no callback fires.
                            try {
                                inZoneAT = (Date) zoneInfo.get("BCZoneInfoInZoneAfterBeginAt");
                                durationInZone = now.getTime() - inZoneAT.getTime();
                            } catch (Exception e) {
                                BCLog.Log.d("BCZoneMonitorInternal", "error: %s", e);
                            }

                            // Example: range 60..300 s, begin 10:00:00; an event at 10:02:00 gives
                            // 120000 ms, which is in range, and inZone gets 120, 60 and 300
                            // seconds. At 10:06:00 (360000 ms) nothing fires and the status stays
                            // not called.
                            if (durationInZone != -1 && inZoneDuringTimeRange.isInRange(durationInZone)) {
                                if (zoneMonitor.mCallback != null && zoneMonitor.mCallback.get() != null) {
                                    ((BCZoneMonitorCallback) zoneMonitor.mCallback.get()).inZone(currentZone, durationInZone / 1000, inZoneDuringTimeRange.startMillis / 1000, inZoneDuringTimeRange.endMillis / 1000);
                                }
                                // Marked called so it fires once per anchor; the entry path
                                // re-arms it when the anchor resets.
                                zoneInfo.put("BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey", ZoneCallbackState.BC_ZONE_MONITOR_CALLED_CALLBACK);
                            }
                        }

                        // exitZone ignores zones with no last-ranged time, so this stamp enables
                        // exit detection.
                        currentZone.setLastRangedBeaconsInZoneAt(now);

                        BCLog.Log.d("BCZoneMonitorInternal", "beacon ranged %s", beaconInternal.getSerialNumber());

                        Map beaconsForSite = (Map) beaconInSites.get(site.getSiteID());
                        if (beaconsForSite == null) {
                            beaconsForSite = new HashMap();
                            beaconInSites.put(site.getSiteID(), beaconsForSite);
                        }

                        List beaconsForZone = (List) beaconsForSite.get(currentZone.getIdentifier());
                        if (beaconsForZone == null) {
                            beaconsForZone = new ArrayList();
                            beaconsForSite.put(currentZone.getIdentifier(), beaconsForZone);
                        }

                        // Skips duplicates when several categories or custom values of one beacon
                        // name the same zone.
                        if (beaconsForZone != null && !beaconsForZone.contains(beaconInternal)) {
                            beaconsForZone.add(beaconInternal);
                        }

                        // Also recorded for exit detection, where isZoneExit prunes beacons by
                        // serial number.
                        zoneMonitor.cacheBeaconForZoneIdentifier(beacon, currentZone.getIdentifier());
                    }
                }
            }

            // Runs after all beacons are grouped, so each zone gets one didRangeBeacons call per
            // event listing all its beacons.
            Iterator beaconInSitesIterator = beaconInSites.entrySet().iterator();

            while (beaconInSitesIterator.hasNext()) {

                Map.Entry entry = (Map.Entry) beaconInSitesIterator.next();
                String siteID = (String) entry.getKey();

                Map beaconsForSite = (Map) entry.getValue();

                Iterator beaconsForSiteIterator = beaconsForSite.entrySet().iterator();
                while (beaconsForSiteIterator.hasNext()) {

                    Map.Entry beaconsForZoneIdentifierEntry = (Map.Entry) beaconsForSiteIterator.next();

                    String zoneIdentifier = (String) beaconsForZoneIdentifierEntry.getKey();

                    Map zoneInfoForZoneIdentifier = zoneMonitor.getZoneInfoForZoneIdentifier(zoneIdentifier, siteID);
                    if (zoneInfoForZoneIdentifier == null) {
                        continue;
                    }

                    List beaconsForZone = (List) beaconsForZoneIdentifierEntry.getValue();

                    BCZone currentZone = (BCZone) zoneInfoForZoneIdentifier.get("BCZoneInfoObjectKey");

                    if (zoneMonitor.mCallback != null && zoneMonitor.mCallback.get() != null) {
                        ((BCZoneMonitorCallback) zoneMonitor.mCallback.get()).didRangeBeacons(beaconsForZone, currentZone);
                    }
                }
            }
        }
    }
}

/*
 * Handles each ranging pass for BCEventManager: it gathers the cached sites of the ranged beacons,
 * offers beacons and sites to every registered event monitor, reports triggered events to each
 * monitor's callback and updates its summary, and drops monitors whose events have expired. All
 * state it changes lives in the event manager's mEventMonitors map and the monitors' summaries.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/* package */ class EventMonitorScanListener extends ScanEventAdapter {


    @Override
    public void onValteNorBeaconsRanged(List beacons) {
        BCLog.Log.d("BCEventManager", "onDidRangeBeacons %d beacons for %d events", beacons.size(), eventManager.mEventMonitors.size());

        // With no monitors registered the pass stops before any site lookup.
        if (eventManager.mEventMonitors.size() == 0) {
            BCLog.Log.d("BCEventManager", "mEventMonitors is 0");
            return;
        }

        if (beacons != null && beacons.size() > 0) {
            // Keyed by site ID, so each site is looked up and listed once however many beacons
            // share it.
            Map visibleSites = new HashMap();

            Iterator beaconIterator = beacons.iterator();
            while (beaconIterator.hasNext()) {
                BCBeacon beacon = (BCBeacon) beaconIterator.next();

                //only use cached sites
                if (!StringUtils.isBlank(beacon.getSiteID()) && visibleSites.get(beacon.getSiteID()) == null) {
                    // Only sites returned by getCachedSite are listed; a null result leaves that
                    // beacon's site out of the list.
                    BCSiteInternal site = eventManager.mSiteManagerInternal.getCachedSite(beacon.getSiteID());
                    if (site != null) {
                        visibleSites.put(beacon.getSiteID(), site);
                    }
                }
            }

            List siteList = new ArrayList(visibleSites.values());

            BCLog.Log.d("BCEventManager", "EventManager processing events for %d beacons", beacons.size());

            //loop through the event handlers
            Iterator eventMonitorsIterator = eventManager.mEventMonitors.entrySet().iterator();
            while (eventMonitorsIterator.hasNext()) {
                Map.Entry pairs = (Map.Entry) eventMonitorsIterator.next();

                EventTriggerHandler eventHandler = ((EventTriggerHandler) pairs.getValue());
                // Every monitor gets the full beacon list and the same site list; a null result
                // means nothing to act on for that monitor on this pass.
                BCTriggeredEvent triggeredEvent = eventHandler.triggerEvent(beacons, siteList);

                // Triggered events are reported and counted; expired ones remove their monitor
                // through the iterator, the way the map can be changed inside this loop.
                if (triggeredEvent != null) {
                    if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                        BCLog.Log.d("BCEventManager", "triggered event %s", triggeredEvent.getEvent().getEventIdentifier());

                        //got a triggered event from the event handler
                        BCEventManagerCallback callback = (BCEventManagerCallback) eventHandler.getCallbackRef().get();
                        // The callback comes from a reference whose get may give null; the event
                        // then goes unreported, but the summary is still updated.
                        if (callback != null) {
                            callback.onTriggeredEvent(triggeredEvent);
                        }

                        eventHandler.getSummary().setFirstTriggeredAt(triggeredEvent.getFirstTriggeredAt());
                        eventHandler.getSummary().setLastTriggeredAt(triggeredEvent.getLastTriggeredAt());
                        eventHandler.getSummary().setTriggeredCount(triggeredEvent.getTriggeredCount());

                        // This is the last-triggered time just copied from the event, not the time
                        // of an earlier save.
                        Date lastSummarySave = eventHandler.getSummary().getLastTriggeredAt();

                        //skip saving only if the last trigger is 30 seconds or more old and the count is not a multiple of 10
                        if (lastSummarySave == null || System.currentTimeMillis() - lastSummarySave.getTime() < 30000L || eventHandler.getSummary().getTriggeredCount().intValue() % 10 == 0) {
                            // Saves when the last trigger is under 30 s old or the count is a
                            // multiple of 10: a trigger 5 s ago saves, one 40 s ago with count 23
                            // does not, with count 30 it does.
                            eventManager.saveEventSummary(eventHandler.getSummary());
                        }
                    } else if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                        //remove monitors that have expired
                        eventMonitorsIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Manager whose monitors, site manager and summary storage this listener reads and writes.
     */
    final BCEventManager eventManager;

     EventMonitorScanListener(BCEventManager eventmanager) {
        super();
        eventManager = eventmanager;
    }
}

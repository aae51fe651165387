/*
 * Decides, on each triggerEvent call with the current beacons and sites, whether the configured
 * trigger fires. It first rejects triggers that have expired or are not yet valid. It then reuses
 * a filter context that is still incomplete or builds a fresh one, and passes the beacon list
 * through each of the trigger's filters in order. When the context ends triggered, it updates the
 * summary counts and dates and returns an event filled with defaults from the first remaining
 * beacon. setTrigger must be called before triggerEvent, because the trigger is read without a
 * null check.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.BCTriggeredEvent.BCTriggerState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class EventTriggerHandler {
  /**
   * The summary carries counts and dates across calls. It is copied into each new filter context
   * and updated on every trigger.
   */
  private BCEventSummary summary = new BCEventSummary();
  private BCTrigger trigger;
  /**
   * This is kept between calls, so filters that leave the state incomplete can resume with the
   * next beacons instead of starting a new context.
   */
  private BCEventFilterContext filterContext;

  /**
   * The reference is weak, so the handler does not keep the callback alive, and get() returns null
   * once the callback is collected.
   */
  private WeakReference callbackRef;

  /**
   * Collects the distinct sites of the beacons that survived filtering. A beacon whose site ID is
   * not in the context's map adds no site but stays in the beacon list.
   */
  private BCMicroLocation buildMicroLocation(BCEventFilterContext filterContext) {
    Set<BCSite> sites = new HashSet<BCSite>();
    for (BCBeacon beacon : (List<BCBeacon>) filterContext.getBeaconsToFilter()) {
      BCSite site = filterContext.getSiteForSiteID(beacon.getSiteID());
      if (site != null) {
        sites.add(site);
      }
    }
    return new BCMicroLocation(sites, filterContext.getBeaconsToFilter());
  }

  /**
   * Fills only the fields the event left blank or null, so values set by filters win over these
   * defaults.
   */
  private void fillEventDefaults(BCEvent event, BCEventFilterContext context) {
    if (event == null || context == null) {
      // no defaults to fill
      return;
    }

    if (context.getBeaconsToFilter() == null || context.getBeaconsToFilter().size() == 0) {
      return;
    }

    BCBeaconInternal filteredBeacon = (BCBeaconInternal) context.getBeaconsToFilter().get(0); // defaults are taken from the first filtered beacon

    if (StringUtils.isBlank(event.getSiteID())) {
      event.setSiteID(filteredBeacon.getSiteID());
    }

    if (StringUtils.isBlank(event.getSiteName())) {
      event.setSiteName(filteredBeacon.getSiteName());
    }

    if (StringUtils.isBlank(event.getBeaconID())) {
      event.setBeaconID(filteredBeacon.getBeaconID());
    }

    if (StringUtils.isBlank(event.getBeaconName())) {
      event.setBeaconName(filteredBeacon.getName());
    }

    // The category name gets a default only when the category ID was blank too, and both come from
    // the beacon's first category.
    if (StringUtils.isBlank(event.getCategoryID()) && filteredBeacon.getCategories() != null &&  filteredBeacon.getCategories().length > 0) {
        event.setCategoryID(filteredBeacon.getCategories()[0].getCategoryID());
        if (StringUtils.isBlank(event.getCategoryName())) {
            event.setCategoryName(filteredBeacon.getCategories()[0].getName());
        }
    }

    if (event.getRSSI() == null) {
      event.setRSSI(filteredBeacon.getRSSI());
    }

    // A negative accuracy counts as unset and is replaced as well.
    if (event.getAccuracy() == null || event.getAccuracy() < 0.0) {
      event.setAccuracy(filteredBeacon.getAccuracy());
    }

    if (event.getBeganAt() == null) {
      event.setBeganAt(new Date());
    }

    if (event.getEndedAt() == null) {
      // With no end time, the event is treated as instantaneous and ends when it began.
      event.setEndedAt(event.getBeganAt());
    }

    if (filteredBeacon.getMapPoint() != null) {
        if (event.getMapID() == null) {
            event.setMapID(filteredBeacon.getMapPoint().getMapID());
        }

        if (filteredBeacon.getMapPoint().getPoint() != null) {
            if (event.getMapX() == null) {
                event.setMapX(filteredBeacon.getMapPoint().getPoint().getX());
            }

            if (event.getMapY() == null) {
                event.setMapY(filteredBeacon.getMapPoint().getPoint().getY());
            }
        }
    }

    if (event.getBeganInBackground() == null) {
        event.setBeganInBackground(isInBackground());
    }

    if (event.getEndedInBackground() == null) {
        event.setEndedInBackground(isInBackground());
    }
  }

  /**
   * Builds a new context around a fresh event with a random UUID and the trigger's identifier and
   * name. It copies the summary values so filters can see earlier triggers.
   */
  private BCEventFilterContext createFilterContext(List<BCBeacon> beaconList,  List<BCSiteInternal> siteList) {
    BCEventFilterContext newFilterContext = new BCEventFilterContext();
    newFilterContext.setEvent(new BCEvent());
    newFilterContext.getEvent().setEventID(UUID.randomUUID().toString());
    newFilterContext.getEvent().setEventIdentifier(trigger.getEventIdentifier());
    newFilterContext.getEvent().setEventName(trigger.getEventName());

    newFilterContext.setFirstTriggeredAt(summary.getFirstTriggeredAt());
    newFilterContext.setLastTriggeredAt(summary.getLastTriggeredAt());
    newFilterContext.setTriggeredCount(summary.getTriggeredCount());

    newFilterContext.setBeaconsToFilter(beaconList);
    // Indexes sites by ID; when two sites share an ID, the later one in the list wins.
    Map<String, BCSiteInternal> sitesByID = new HashMap<String, BCSiteInternal>();
    for (BCSiteInternal site : siteList) {
      sitesByID.put(site.getSiteID(), site);
    }
    newFilterContext.setSiteForSiteID(sitesByID);

    return newFilterContext;
  }

  private boolean isInBackground() {
    BaseBleScanner bleScanner = ValteNorSDKService.getBLEScanner();
    if (bleScanner != null) {
      return bleScanner.isBackground();
    }
    else {
        // without a scanner the application is treated as being in the background
        return true;
    }
  }

  public BCEventSummary getSummary() {
    return summary;
  }

  /**
   * There is no locking here, and each call changes both the saved filter context and the summary.
   */
  public BCTriggeredEvent triggerEvent(List<BCBeacon> beaconList, List<BCSiteInternal> siteList) {
    BCTriggeredEvent eventTriggeredResult = new BCTriggeredEvent();

    // The check uses >, so with repeatCount 2 the trigger still fires at counts 0, 1 and 2 and
    // expires at 3: three firings in all.
    if (summary.getTriggeredCount() > trigger.getRepeatCount() || (trigger.getExpiresAt() != null && trigger.getExpiresAt().getTime() < System.currentTimeMillis())) {
      eventTriggeredResult.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
      return eventTriggeredResult;
    }

    long currentTime = System.currentTimeMillis();

    // A trigger that is not yet valid reports INCOMPLETE and leaves the saved context untouched.
    if (trigger.getValidFrom() != null && trigger.getValidFrom().getTime() > currentTime) {
      eventTriggeredResult.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
      return eventTriggeredResult;
    }

    // An incomplete context keeps its event and state and only receives the new beacons and sites.
    // Any other state starts over with a new context.
    if (filterContext != null && filterContext.getTriggerState() == BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE) {
      filterContext.setBeaconsToFilter(beaconList);
      Map<String, BCSiteInternal> sitesByID = new HashMap<String, BCSiteInternal>();
      for (BCSiteInternal site : siteList) {
        sitesByID.put(site.getSiteID(), site);
      }
      filterContext.setSiteForSiteID(sitesByID);
    }
    else {
      filterContext = createFilterContext(beaconList, siteList);
    }

    for (IBCEventFilter filter : (List<IBCEventFilter>) trigger.getFilters()) {
      if (filterContext.getBeaconsToFilter() == null || filterContext.getBeaconsToFilter().size() == 0) {
        // only run this filter if it wants to be checked when there are no beacons remaining
          if (!(filter instanceof BCEventFilter) ||
                  !((BCEventFilter)filter).shouldApplyFilterWhenNoBeaconsRemaining())
              continue;

          // An empty list replaces null, so this filter receives a list rather than null.
          filterContext.setBeaconsToFilter(new ArrayList<BCBeacon>());
      }

      // Each filter's output becomes the next filter's input, so the list narrows filter by
      // filter.
      filterContext.setBeaconsToFilter(filter.filterBeaconsForEvent(filterContext));
    }

    if (filterContext.getTriggerState() == BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE && filterContext.getBeaconsToFilter() != null && filterContext.getBeaconsToFilter().size() > 0) {
      // beacons left after all filters while still incomplete count as a trigger
      filterContext.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
    }

    eventTriggeredResult.setTriggerState(filterContext.getTriggerState());

    if (filterContext.getTriggerState() == BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
      // On the first firing this time also becomes firstTriggeredAt, so both dates match after one
      // trigger.
      summary.setLastTriggeredAt(new Date());
      if (summary.getFirstTriggeredAt() == null) {
        summary.setFirstTriggeredAt(summary.getLastTriggeredAt());
      }

      summary.setTriggeredCount(summary.getTriggeredCount() + 1);

      eventTriggeredResult.setFirstTriggeredAt(summary.getFirstTriggeredAt());
      eventTriggeredResult.setLastTriggeredAt(summary.getLastTriggeredAt());
      eventTriggeredResult.setTriggeredCount(summary.getTriggeredCount());
      eventTriggeredResult.setFilteredMicroLocation(buildMicroLocation(filterContext));

      eventTriggeredResult.setEvent(filterContext.getEvent());
      fillEventDefaults(eventTriggeredResult.getEvent(), filterContext);
    }
    else {
      // Any state other than TRIGGERED, including one a filter set, is reported as INCOMPLETE, so
      // only a TRIGGERED result carries an event.
      eventTriggeredResult.setTriggerState(BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
    }

    return eventTriggeredResult;
  }

  public EventTriggerHandler() {

  }

  /**
   * The callback is held weakly, so the caller must keep its own reference for it to survive.
   */
  public void setCallback(BCEventManagerCallback callback) {
      this.callbackRef = new WeakReference(callback);
  }

  public WeakReference getCallbackRef() {
      return this.callbackRef;
  }

  public void setSummary(BCEventSummary summary) {
      this.summary = summary;
  }

  public void setTrigger(BCTrigger trigger) {
      this.trigger = trigger;
  }
}

package com.valtenor.sdk;

import java.util.List;

/**
 * Interface describes a filter which may be applied to the beacons found for an event.
 */
public interface IBCEventFilter {
    /**
     * Method applies filter to the beacons found for the event.
     *
     * @param filterContext context of the filter
     * @return list of the beacons which are associated with the event
     */
    List filterBeaconsForEvent(BCEventFilterContext filterContext);
}

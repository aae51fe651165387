package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

/**
 * <h2>Summary</h2>
 * Defines a callback to filter beacons for an event.
 * <h2>Declaration</h2>
 * <code>public interface BCEventFilterCallback</code>
 */
public interface BCEventFilterCallback {

    /**
     * Filters a list of beacons for an event context.
     *
     * @param context a BCEventFilterContext.
     * @param beaconsToConfig a Map of beacons to filter.
     * @return A List of beacons which should be used for the event context.
     */
    List filterBeaconsForEvent(BCEventFilterContext context,
            Map beaconsToConfig);
}

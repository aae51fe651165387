/*
 * Lets the whole beacon list through or none of it, judged by the context's last trigger time
 * rather than by any single beacon.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

final class MinTimeBetweenTriggersFilter implements BCEventFilterCallback {
    final long intervalMillis;
    MinTimeBetweenTriggersFilter(final long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeacon> filteredBeaconList = null;
        if (context.getLastTriggeredAt() == null) {
            return context.getBeaconsToFilter();
        }
        long lastTriggeredAt = context.getLastTriggeredAt().getTime();
        // With 5000 ms, a trigger 3000 ms ago yields null, not an empty list; a trigger 6000 ms
        // ago yields the full list.
        if (System.currentTimeMillis() - lastTriggeredAt > intervalMillis) {
            filteredBeaconList = context.getBeaconsToFilter();
        }
        return filteredBeaconList;
    }
}

/*
 * Selects custom values whose key is in the monitor's zone identifier key list, matched by equals
 * through List.contains; null values never match.
 */
package com.valtenor.sdk;

class ZoneKeyPredicate implements BCPredicate {

    final TriggeredEventHandler owner;
    ZoneKeyPredicate (TriggeredEventHandler handler) { owner = handler; }

    public boolean matchesZoneKey(BCCustomValue cv) {
            if (cv == null) {
                return false;
            }
            return owner.zoneMonitor.mZoneIdentifierKeys.contains(cv.getKey());
    }

    @Override
    public boolean apply(Object object) {
        return matchesZoneKey((BCCustomValue) object);
    }
}

/*
 * Matches a beacon when its serial number equals, ignoring case, any non-empty string in the given
 * list; apply casts its argument to BCBeaconInternal and delegates to matchesSerialNumber.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Filter beacons by serialnumber
 */
class SerialNumberPredicate implements BCPredicate {

    final BCBeaconManager manager;

    final List serialNumbers;

    SerialNumberPredicate(BCBeaconManager manager, List serialNumbers) {
        this.manager = manager;
        this.serialNumbers = serialNumbers;
    }

    public boolean matchesSerialNumber(BCBeaconInternal beacon) {
        for (Object serialNumber : serialNumbers) {
            // Empty entries are skipped, so they never match, not even a beacon whose serial
            // number is empty.
            if (!((String) serialNumber).isEmpty() && ((String) serialNumber).equalsIgnoreCase(beacon.getSerialNumber())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean apply(Object beacon) {
        return matchesSerialNumber((BCBeaconInternal) beacon);
    }

}

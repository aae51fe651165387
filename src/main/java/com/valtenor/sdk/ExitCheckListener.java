/*
 * Turns beacon removals from the device's beacon list into zone exit checks: serial numbers of
 * removed beacons, skipping nulls, are collected and passed to the owning monitor's checkExitZone.
 * Additions are ignored and hasItems reports false.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

class ExitCheckListener implements ListListener {
    final ZoneMonitorInternal zoneMonitor;
    ExitCheckListener(ZoneMonitorInternal owningClass) { zoneMonitor = owningClass; }

    @Override
    public void onItemsAdded(List added) {
        //do nothing
    }

    @Override
    public boolean hasItems() {
        return false;
    }

    @Override
    public void onItemsRemoved(List removed) {

        List<String> serialNumbers = new ArrayList<>();
        // Elements are cast to BCBeacon without a check.
        for (BCBeacon beacon : (List<BCBeacon>) removed) {
            if (beacon.getSerialNumber() != null) {
                serialNumbers.add(beacon.getSerialNumber());
            }
        }

        // check zone exit for the disappeared beacons
        zoneMonitor.checkExitZone(serialNumbers);
    }
}

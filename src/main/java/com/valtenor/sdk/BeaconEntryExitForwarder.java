/*
 * Receives lists of beacons added and removed, copies each non-empty list and passes it to the
 * manager's runAsync inside an entered or exited delivery, which reads the manager's callback only
 * when it runs.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards beacon enter and exit events from the exit monitor to the registered callback on the main thread.
 */
class BeaconEntryExitForwarder implements ListListener {

    final BCBeaconManager manager;

    BeaconEntryExitForwarder(BCBeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean hasItems() {
        // Returns true unconditionally; no item state is kept in this class.
        return true;
    }

    @Override
    public void onItemsRemoved(List removedTokens) {
        if (removedTokens != null && !removedTokens.isEmpty()) {
            // The copy keeps the delivered list apart from any later change the caller makes to
            // removedTokens before the runnable runs.
            final List removedBeacons = new ArrayList(removedTokens);
            manager.runAsync(new BeaconsExitedDelivery(this, removedBeacons));
        }
    }

    @Override
    public void onItemsAdded(List addedTokens) {
        if (addedTokens != null && !addedTokens.isEmpty()) {
            final List addedBeacons = new ArrayList(addedTokens);
            manager.runAsync(new BeaconsEnteredDelivery(this, addedBeacons));
        }
    }

}

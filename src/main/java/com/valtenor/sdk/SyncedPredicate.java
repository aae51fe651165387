/*
 * Keeps beacons whose synced state equals the given flag, and sites that are synced or restored;
 * any other object is rejected.
 */
package com.valtenor.sdk;

final class SyncedPredicate implements BCPredicate {
    final boolean synced;

    SyncedPredicate(boolean synced) {
        this.synced = synced;
    }

    @Override
    public boolean apply(Object o) {
        if(o instanceof BCBeaconInternal){

            BCBeaconInternal beaconInternal = (BCBeaconInternal)o;

            return (beaconInternal.isSynced() == synced);
        }

        if(o instanceof BCSiteInternal){

            BCSiteInternal siteInternal = (BCSiteInternal)o;


            return siteInternal.isSyncedOrRestored();
        }

        return false;
    }
}

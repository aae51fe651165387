/*
 * Keeps beacon regions whose app-managed flag equals the value given at construction; a region
 * whose flag is unset is always rejected.
 */
package com.valtenor.sdk;

final class AppManagedPredicate implements BCPredicate {
    final boolean appManaged;

    AppManagedPredicate(boolean appManaged) {
        this.appManaged = appManaged;
    }

    public boolean matchesAppManaged(BCBeaconRegion beaconRegion) {
        Boolean isManaged = beaconRegion.isAppManaged();

        // A null flag has to be caught here, because the comparison below unboxes it.
        if (isManaged == null) {
            return false;
        }

        return (beaconRegion.isAppManaged() == appManaged);
    }

    @Override
    public boolean apply(Object o) {
        return matchesAppManaged((BCBeaconRegion) o);
    }
}

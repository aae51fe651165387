package com.valtenor.sdk;

import android.location.Location;

/**
 * Receives each new Location as it is reported.
 */
interface LocationListener2 {
    void onLocationUpdated(Location location);
}

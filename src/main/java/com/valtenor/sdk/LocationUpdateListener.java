/*
 * Callback interface that is handed an updated Location.
 */
package com.valtenor.sdk;

import android.location.Location;

interface LocationUpdateListener {
    void onLocationUpdated(Location location);
}

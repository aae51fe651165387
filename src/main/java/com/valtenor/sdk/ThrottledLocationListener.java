/*
 * Location listener for BCLocationManager. It stores each non-null fix as the manager's last
 * location. While the manager is updating, it also passes the fix to the receiver, unregisters
 * location updates and posts a LocationUpdatesResumeTask to run ten minutes later. Provider status
 * events are ignored.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

class ThrottledLocationListener implements LocationListener {
    final BCLocationManager manager;

    ThrottledLocationListener(BCLocationManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            BCLog.Log.d("BCLocationManager", "location_change:%s, %s", location.getProvider(), location);
            // The first fix is assigned before the lock, because synchronizing on a null
            // lastLocation would throw a NullPointerException.
            if(this.manager.lastLocation == null) {
                this.manager.lastLocation = location;
            }

            synchronized(this.manager.lastLocation) {
                this.manager.lastLocation = location;
            }

            if(this.manager.isUpdating()) {
                this.manager.receiver.onLocationUpdated(location);
                this.manager.unregisterLocationUpdates();
                // new Handler() binds to the looper of the thread delivering this callback; 600000
                // ms is ten minutes.
                new Handler().postDelayed(new LocationUpdatesResumeTask(this), 600000);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

/*
 * Forwards location updates from a BCLocationManager to the site location processor, and then to
 * an optional MicroLocationCallback. The constructor reads the cacheSitesNearbyByLocation setting
 * into locationEnabled and registers for settings changes, so onOptionsChanged keeps that flag
 * current. start and stop do nothing in lite mode. Otherwise they turn updates on or off once
 * each, guarded by the started flag.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;

class LocationClient implements ConfigListener {

    private BCLocationManager locationManager;
    /**
     * Catches any Exception from the processor or the callback and logs it, so one failing update
     * is not thrown back into the location manager.
     */
    private LocationUpdateListener locationListener = new LocationUpdateListener() {
        @Override
        public void onLocationUpdated(Location location) {
            try {
                // Only the processor depends on the setting; the callback below is told of every
                // update either way.
                if (locationEnabled) {
                    ServiceLocator.getInstance().getLocationProcessor().queueNearbyBeacons(location);
                }

                if (listener != null) {
                    listener.onLocationUpdated(location);
                }
            }
            catch (Exception ex) {
                BCLog.Log.e("BCLocationManagerClient", ex.toString());
            }
        }
    };

    /**
     * Boxed flag set to false in the constructor, so unboxing in isStarted never meets null.
     */
    private Boolean started;
    MicroLocationCallback listener;

    boolean locationEnabled;
    public LocationClient(){
        // locationListener is a field initializer, so it is already assigned when passed here.
        this.locationManager = new BCLocationManager(locationListener);
        this.locationManager.setAccuracy(SiteLocationUpdater.getDefaultRadius());
        this.started = false;
        this.locationEnabled = ServiceLocator.getInstance().getSettings().cacheSitesNearbyByLocation();
        ServiceLocator.getInstance().getSettings().addListener(this);
    }

    private void setStarted(boolean started){
        synchronized (this){
            this.started = started;
        }
    }

    private boolean isStarted(){
        synchronized (this){
            return this.started;
        }
    }

    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus(){
        return this.locationManager.getAuthorizationStatus();
    }

    public synchronized void start(Context appContext){
        if (ServiceLocator.getInstance().getSettings().sdkLite()) {
            return;
        }
        // The flag becomes true only when startUpdatingLocation reports success, so a failed start
        // can be tried again later.
        if (isStarted() == false) {
            if (this.locationManager.startUpdatingLocation(appContext)) {
                setStarted(true);
            }
        }
    }

    public void setListener(MicroLocationCallback listener){
        this.listener = listener;
    }

    public Location getLastLocation(){
        return this.locationManager.getLocation();
    }
    public synchronized void stop(){

        if (ServiceLocator.getInstance().getSettings().sdkLite()) {
            return;
        }

        if (isStarted() == true) {
            this.locationManager.stopUpdatingLocation();
            setStarted(false);
        }
    }

    /**
     * Both checks must pass: services switched on and the status exactly AUTHORIZED.
     */
    public boolean isAuthorized(){
       return this.locationManager.isLocationServicesEnabled() && this.locationManager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }

    @Override
    public void onOptionsChanged() {
        this.locationEnabled = ServiceLocator.getInstance().getSettings().cacheSitesNearbyByLocation();
    }
}

/*
 * Requests periodic location fixes from the platform's "fused" provider and keeps the most recent
 * fix for callers. startUpdatingLocation checks location permission through the SDK service
 * context and lazily caches the system LocationManager from the context it is given. It then seeds
 * lastLocation from the provider's last known fix and registers the ThrottledLocationListener
 * built around this instance. It reports success only when registration did not throw, and only
 * then sets the updating flag. stopUpdatingLocation removes that listener and clears the flag, and
 * getLocation hands out whatever lastLocation currently holds.
 */
package com.valtenor.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class BCLocationManager {
    /**
     * Callback supplied at construction; package-private so code in this package can reach it.
     */
    LocationUpdateListener receiver;
    private LocationManager locationManager;
    private volatile Boolean updating;
    private double accuracy;  //定位最大允许的精确度
    private volatile boolean registered;
    /**
     * Package-private, so code in this package besides startUpdatingLocation may also replace it.
     */
    Location lastLocation;

    /**
     * A single listener instance is used for both requestLocationUpdates and removeUpdates, so
     * removal matches the earlier registration.
     */
    private LocationListener locationListener = new ThrottledLocationListener(this);

    public BCLocationManager(LocationUpdateListener receiver) {
        this.receiver = receiver;
        this.updating = false;
        // A freshly constructed Location has latitude and longitude 0.0, so this test holds and
        // lastLocation becomes an empty GPS-provider fix; getLocation therefore has a non-null
        // value before any real fix is stored.
        lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
        if (lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0) {
            lastLocation = new Location(LocationManager.GPS_PROVIDER);
        }
    }

    private void setUpdating(boolean flag) {
        synchronized (updating) {
            this.updating = flag;
        }
    }

    final boolean isUpdating() {
        synchronized (updating) {
            return this.updating;
        }
    }

    /**
     * Always asks for the "fused" provider; if the device does not offer it, registration fails
     * and startUpdatingLocation returns false.
     */
    private String getProviderName() {
        String LOCATION_PROVIDER_NAME_FUSED = "fused";  //Value is "fused", this location provider combines multiple input sources to provide the best possible Location fix.
        return LOCATION_PROVIDER_NAME_FUSED;
    }


    /**
     * Milliseconds: 1 * 60 * 1000 = 60000, so MIN_TIME is 600000 ms, or ten minutes.
     */
    final static int ONE_MINUTE = 1 * 60 * 1000;
    final static int MIN_TIME = 10 * ONE_MINUTE;    //最小更新时间间隔，单位为毫秒
    /**
     * With MIN_TIME, passed to requestLocationUpdates as the minimum time and distance between
     * updates.
     */
    final static int MIN_DISTANCE = 2000;           //最小两次定位的距离 单位为米


    /* 注册位置改变时的监听器
     * locationManager.requestLocationUpdates(provider, minTime(long), minDistance(float), listener)
     * provider:       位置供应器
     * minTime:        位置更新的最小时间间隔，单位是毫秒
     * minDistance:    位置更新的最小距离间隔，单位是米
     * listener:       注册的位置监听器(LocationListener)
     * */
    final void registerLocationUpdates() {
        BCLog.Log.d("BCLocationManager", "registerLocationChanged");
        try {
            // The platform throws for an unknown provider or missing permission; it is caught
            // here, and startUpdatingLocation then returns false. Fixes come on the main looper, as
            // the service may start this from a worker thread that has none.
            locationManager.requestLocationUpdates(getProviderName(), MIN_TIME, MIN_DISTANCE, locationListener, Looper.getMainLooper());
            // Read by startUpdatingLocation right after this call to decide its return value.
            registered = true;
        } catch (Exception e) {
            registered = false;
            BCLog.Log.d("BCLocationManager", "%s does not exist.", getProviderName());
        }
    }

    /**
     * If stop is called before any successful start, locationManager is still null; the resulting
     * NullPointerException is caught and only logged.
     */
    final void unregisterLocationUpdates() {
        try {
            locationManager.removeUpdates(locationListener);
            BCLog.Log.d("BCLocationManager", "unregisterLocationChanged");
        } catch (Exception e) {
            BCLog.Log.d("BCLocationManager", "unregisterLocationChanged fails.");
        }
    }

    /** 获取上次定位的结果 **/
    public Location getLocation() {
        BCLog.Log.d("BCLocationManager", "getLocation");
        if (lastLocation == null) {
            return null;
        } else {
            // Returns the shared instance itself, not a copy, so callers see the same object that
            // later updates replace.
            synchronized (lastLocation) {
                return lastLocation;
            }
        }
    }

    /** 定位最大允许的精确度 **/
    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * 开始定位，定位结果通过回调接口返回
     *
     * @params context
     * @return 是否能够开始定位
     */
    public boolean startUpdatingLocation(final Context context) {
        // Permission is checked against the SDK service context, not the context argument, so this
        // can fail even with a valid context when the service context is null.
        if (getAuthorizationStatus() != BCLocationManager.BCAuthorizationStatus.AUTHORIZED) {
            Log.e("BCLocationManager", "Location Service Permission is not granted.");
            return false;
        }

        BCLog.Log.d("BCLocationManager", "startUpdatingLocation");
        if (context == null) {
            return false;
        } else {
            // The manager is fetched once and reused on later starts and by
            // unregisterLocationUpdates.
            if (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            if (locationManager == null) {
                return false;
            } else {
                /* 获取上次定位的结果  getLastKnownLocation(provider) */
                Location lastLocation = locationManager.getLastKnownLocation(getProviderName());
                // A null last-known fix leaves the previous lastLocation in place rather than
                // clearing it.
                if (lastLocation != null) {
                    this.lastLocation = lastLocation;
                    BCLog.Log.d("BCLocationManager", "mLastKnownLocation:%s, %s", lastLocation.getProvider(), this.lastLocation.toString());
                }
                this.registerLocationUpdates();
                if (!registered) {
                    return false;
                }
                setUpdating(true);
                return true;
            }
        }
    }

    /**
     * Either fine or coarse permission is enough for AUTHORIZED; a null service context, an
     * exception or neither permission all give NOT_DETERMINED, since the enum has no denied value.
     */
    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                PackageManager packageManager = ValteNorSDKService.getServiceContext().getPackageManager();
                String packageName = ValteNorSDKService.getServiceContext().getPackageName();
                if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED
                        || packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {
                    return BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
                }
            }
        } catch (Exception e) {
            BCLog.Log.e("BCLocationManager", e.toString());
        }
        return BCLocationManager.BCAuthorizationStatus.NOT_DETERMINED;
    }

    public boolean isLocationServicesEnabled() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null)
            return false;

        // From KitKat on, any LOCATION_MODE other than OFF counts as enabled; a missing setting
        // throws and yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (final Exception e) {
                return false;
            }
        } else {
            final String locationProviders;
            try {
                // Older releases store a comma-separated list of allowed providers here; any
                // non-empty value counts as enabled.
                locationProviders = android.provider.Settings.Secure.getString(
                        context.getContentResolver(),
                        android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            } catch (final Exception e) {
                return false;
            }
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * 停止定位
     */
    public void stopUpdatingLocation() {
        BCLog.Log.d("BCLocationManager", "stopUpdatingLocation");
        // Listener removal comes first; the flag is cleared even when removal fails.
        unregisterLocationUpdates();
        setUpdating(false);
    }

    public enum BCAuthorizationStatus {
        AUTHORIZED,
        NOT_DETERMINED
    }
}

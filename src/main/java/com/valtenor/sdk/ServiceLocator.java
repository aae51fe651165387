package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for loading and creating instances of resources needed by the SDK
 */
class ServiceLocator {

    /**
     * Keyed by Class, so at most one instance per class is cached. This map is also the lock for
     * every read and write of it.
     */
    private Map instances;

    /**
     * Returns instance of service locator
     */
    public static ServiceLocator getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Use {@link #getInstance() getInstance} to obtain the shared instance of this class
     */
    ServiceLocator() {
        instances = new HashMap();
    }

    /**
     * Generic way for creating and storing service objects
     * @param interfaceClass Class of the object to fetch
     * @return Object of interfaceClass type
     */
    public Object getOrCreate(Class interfaceClass) {
        // Lookup and creation run under one lock so two threads never build two instances of the
        // same class. The lock is reentrant, so a constructor that calls back into this locator on
        // the same thread does not deadlock.
        synchronized (instances) {
            Object result = instances.get(interfaceClass);

            if (result == null) {
                try {
                    // Needs an accessible no-argument constructor. If it fails, the trace is
                    // printed, nothing is cached and null is returned, so the next call tries
                    // again.
                    result = interfaceClass.newInstance();
                    instances.put(interfaceClass, result);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

    /**
     * Clear any cached instances of objects
     */
    public void clear() {
        synchronized (instances) {
            // The next getter call builds fresh instances. References already handed out still
            // point at the old ones.
            instances.clear();
        }
    }

    /**
     * The singleton {@link BeaconManagerInternal} instance
     * @return {@link BeaconManagerInternal} singleton instance
     */
    public BeaconManagerInternal getHandler() {
        // Gets null if construction failed in getOrCreate.
        BeaconManagerInternal result = (BeaconManagerInternal)getOrCreate(BeaconManagerInternal.class);
        return result;
    }

    /**
     * The singleton {@link SiteManager} instance
     * @return {@link SiteManager} singleton instance
     */
    public SiteManager getRequestManager() {
        SiteManager result = (SiteManager)getOrCreate(SiteManager.class);
        return result;
    }

    /**
     * The singleton {@link Scanner} instance
     * @return {@link Scanner} singleton instance
     */
    public Scanner getScanner() {
        Scanner result = (Scanner)getOrCreate(Scanner.class);
        return result;
    }

    /**
     * The singleton {@link LocationClient} instance
     * @return {@link LocationClient} singleton instance
     */
    public LocationClient getLocationClient() {
        LocationClient result = (LocationClient)getOrCreate(LocationClient.class);
        return result;
    }


    /**
     * Returns a singleton {@link ApiSessionConfig} instance.  The {@link ApiSessionConfig} base URL value is initialized with the effective url value in the configuration settings
     */
    public ApiSessionConfig getConfiguredTask() {
        ApiSessionConfig result = (ApiSessionConfig)getOrCreate(ApiSessionConfig.class);
        // The base URL is reset on every call, not only on creation, so a changed effective API
        // URL applies from the next call. This also creates the Configurator if it does not exist
        // yet.
        result.setBaseUrl(getSettings().getEffectiveApiUrl());
        return result;
    }

    /**
     * The singleton {@link UploadOperationManager} instance
     * @return {@link UploadOperationManager} singleton instance
     */
    public UploadOperationManager getAnalytics() {
        UploadOperationManager result = (UploadOperationManager)getOrCreate(UploadOperationManager.class);
        return result;
    }

    /**
     * The singleton {@link SiteLocationUpdater} instance
     * @return {@link SiteLocationUpdater} singleton instance
     */
    public SiteLocationUpdater getLocationProcessor() {
        SiteLocationUpdater result = (SiteLocationUpdater)getOrCreate(SiteLocationUpdater.class);
        return result;
    }

    /**
     * The singleton {@link BCAccountManager} instance
     * @return {@link BCAccountManager} singleton instance
     */
    public BCAccountManager getAccountManager() {
        BCAccountManager result = (BCAccountManager)getOrCreate(BCAccountManager.class);
        return result;
    }

    /**
     * The singleton {@link Configurator} instance
     * @return {@link Configurator} singleton instance
     */
    public Configurator getSettings() {
        Configurator result = (Configurator)getOrCreate(Configurator.class);
        return result;
    }

    /**
     * The singleton {@link VisitTracker} instance
     * @return {@link VisitTracker} singleton instance
     */
    public VisitTracker getNotifier() {
        VisitTracker result = (VisitTracker)getOrCreate(VisitTracker.class);
        return result;
    }

    /**
     * The singleton {@link BCBeaconRegionManager} instance
     * @return {@link BCBeaconRegionManager} singleton instance
     */
    public BCBeaconRegionManager getBeaconRegionManager() {
        BCBeaconRegionManager result = (BCBeaconRegionManager)getOrCreate(BCBeaconRegionManager.class);
        return result;
    }

    /**
     * The singleton {@link BCSharedPreferencesManager} instance
     * @return {@link BCSharedPreferencesManager} singleton instance
     */
    public BCSharedPreferencesManager getSharedPreferencesManager() {
        BCSharedPreferencesManager result = (BCSharedPreferencesManager)getOrCreate(BCSharedPreferencesManager.class);
        return result;
    }

    /**
     * The singleton {@link ExitMonitor} instance
     * @return {@link ExitMonitor} singleton instance
     */
    public ExitMonitor getDeviceInfo() {
        ExitMonitor result = (ExitMonitor)getOrCreate(ExitMonitor.class);
        return result;
    }
}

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
        return (BeaconManagerInternal)getOrCreate(BeaconManagerInternal.class);
    }

    /**
     * The singleton {@link SiteManager} instance
     * @return {@link SiteManager} singleton instance
     */
    public SiteManager getRequestManager() {
        return (SiteManager)getOrCreate(SiteManager.class);
    }

    /**
     * The singleton {@link Scanner} instance
     * @return {@link Scanner} singleton instance
     */
    public Scanner getScanner() {
        return (Scanner)getOrCreate(Scanner.class);
    }

    /**
     * The singleton {@link LocationClient} instance
     * @return {@link LocationClient} singleton instance
     */
    public LocationClient getLocationClient() {
        return (LocationClient)getOrCreate(LocationClient.class);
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
        return (UploadOperationManager)getOrCreate(UploadOperationManager.class);
    }

    /**
     * The singleton {@link SiteLocationUpdater} instance
     * @return {@link SiteLocationUpdater} singleton instance
     */
    public SiteLocationUpdater getLocationProcessor() {
        return (SiteLocationUpdater)getOrCreate(SiteLocationUpdater.class);
    }

    /**
     * The singleton {@link BCAccountManager} instance
     * @return {@link BCAccountManager} singleton instance
     */
    public BCAccountManager getAccountManager() {
        return (BCAccountManager)getOrCreate(BCAccountManager.class);
    }

    /**
     * The singleton {@link Configurator} instance
     * @return {@link Configurator} singleton instance
     */
    public Configurator getSettings() {
        return (Configurator)getOrCreate(Configurator.class);
    }

    /**
     * The singleton {@link VisitTracker} instance
     * @return {@link VisitTracker} singleton instance
     */
    public VisitTracker getNotifier() {
        return (VisitTracker)getOrCreate(VisitTracker.class);
    }

    /**
     * The singleton {@link BCBeaconRegionManager} instance
     * @return {@link BCBeaconRegionManager} singleton instance
     */
    public BCBeaconRegionManager getBeaconRegionManager() {
        return (BCBeaconRegionManager)getOrCreate(BCBeaconRegionManager.class);
    }

    /**
     * The singleton {@link BCSharedPreferencesManager} instance
     * @return {@link BCSharedPreferencesManager} singleton instance
     */
    public BCSharedPreferencesManager getSharedPreferencesManager() {
        return (BCSharedPreferencesManager)getOrCreate(BCSharedPreferencesManager.class);
    }

    /**
     * The singleton {@link ExitMonitor} instance
     * @return {@link ExitMonitor} singleton instance
     */
    public ExitMonitor getDeviceInfo() {
        return (ExitMonitor)getOrCreate(ExitMonitor.class);
    }
}

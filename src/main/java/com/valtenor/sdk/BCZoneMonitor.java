package com.valtenor.sdk;

import java.util.List;

/**
 * Each override only forwards to ZoneMonitorInternal, so all monitoring behaviour, including
 * suspend and resume per site, is defined by the superclass.
 */
public class BCZoneMonitor extends ZoneMonitorInternal {

    /**
     * Creates a new zone monitor with the specified callback and a list of zones to monitor.
     *
     * @param callback Callback object that will handle events
     * @param zones    The list of zones to monitor
     */
    public BCZoneMonitor(BCZoneMonitorCallback callback, List zones) {
        // The callback and zone list are passed on unchanged; any checks on null or empty lists
        // happen in the superclass.
        super(callback, zones);
    }

    @Override
    public void resumeMonitoringZonesInAllSites() {
        super.resumeMonitoringZonesInAllSites();
    }

    @Override
    public void startMonitoringZones() {
        super.startMonitoringZones();
    }

    @Override
    public void stopMonitoringZones() {
        super.stopMonitoringZones();
    }

    @Override
    public void suspendMonitoringZonesInAllSites() {
        super.suspendMonitoringZonesInAllSites();
    }
}

/*
 * Connects site cache events to the zone monitor. Site enter and exit are forwarded to the client
 * callback, and restored or synced site lists are re-parsed into per-site dwell, time range and
 * suspension settings.
 */
package com.valtenor.sdk;

import java.util.List;

/** @exclude */
class SiteEventListener implements SiteCacheListener {
    final ZoneMonitorInternal zoneMonitor;
    SiteEventListener(ZoneMonitorInternal owner) { zoneMonitor = owner; }

    @Override
    public void onSiteEntered(BCSiteInternal site) {
        // The callback is held weakly, so both the reference and its target are checked before
        // use.
        if (zoneMonitor.mCallback != null && zoneMonitor.mCallback.get() != null) {
            ((BCZoneMonitorCallback) zoneMonitor.mCallback.get()).didEnterSite(site);
        }
    }

    @Override
    public void onSitesRestored(List sites) {
        zoneMonitor.updateSiteInfosWithSites(sites);
    }

    @Override
    public void onSiteExited(BCSiteInternal site) {
        if (zoneMonitor.mCallback != null && zoneMonitor.mCallback.get() != null) {
            ((BCZoneMonitorCallback) zoneMonitor.mCallback.get()).didExitSite(site);
        }
    }

    @Override
    public void onSitesSynced(List sites) {
        zoneMonitor.updateSiteInfosWithSites(sites);
    }
}

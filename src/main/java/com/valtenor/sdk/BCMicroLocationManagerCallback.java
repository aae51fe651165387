/*
 * Callback with seven event methods. It reports visits starting and ending for lists of beacon
 * serial numbers, site entry and exit, ranged beacons per site, and updates to micro-locations and
 * nearby sites.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Receives site, ranging, micro-location and beacon visit events.
 */
@Deprecated
public interface BCMicroLocationManagerCallback {
        void didBeginVisitForBeaconsWithSerialNumbers(List<String> serialNumbers);
        void didEndVisitForBeaconsWithSerialNumbers(List<String> serialNumbers);
        void onDidEnterSite(BCSite site);
        void onDidExitSite(BCSite site);
        void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons);
        void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations);
        void onDidUpdateNearbySites(List<BCSite> sites);
}

/*
 * Receives the outcomes of BCSiteApi requests. Each success branch of its listener calls one onDid
 * method, and a cache hit in getBeacons or getCategories calls the matching load method before the
 * request returns. Any failed operation calls onDidFailWithError.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCSiteCallback {

    // -------------------------------------------------------------------------------------------
    // region Callback Methods
    // -------------------------------------------------------------------------------------------

    void onDidFailWithError(BCError error);
    void onDidLoadBeacons(List<BCBeaconInternal> beacons);
    void onDidLoadCategories(List<BCCategory> categories);
    void onDidLoadSiteInsights(BCSiteInsights insights);
    void onDidSwitchToTeam(BCSite site);
    void onDidUpdateSite();

    // -------------------------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------------------------

}

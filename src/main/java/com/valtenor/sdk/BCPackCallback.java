package com.valtenor.sdk;

import java.util.List;

/**
 * At most one method runs per request. Neither runs if a successful result holds no pack.
 */
public interface BCPackCallback {
    /**
     * Method called when the list of cached beacons is now available
     *
     * @param cachedBeacons List of beacons in the pack
     */
    public void onDidGetCachedBeacons(List cachedBeacons);

    /**
     * Method called when retrieving the beacons of the pack failed
     *
     * @param error The error that occurred
     */
    public void onDidFailWithError(BCError error);
}

/*
 * Callback that receives a site together with a list of beacons when the site is updated.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteUpdateListener {
    void onSiteUpdated(BCSiteInternal site, List beacons);
}

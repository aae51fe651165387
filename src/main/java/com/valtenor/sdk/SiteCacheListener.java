package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Notified as a cached site is entered or exited, and as cached sites are synced or restored from
 * storage in batches.
 */
interface SiteCacheListener {

    public void onSitesSynced(List<BCSiteInternal> sites);

    public void onSiteEntered(BCSiteInternal site);

    public void onSitesRestored(List<BCSiteInternal> sites);

    public void onSiteExited(BCSiteInternal site);
}

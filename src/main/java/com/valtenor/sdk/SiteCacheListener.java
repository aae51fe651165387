package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Notified as sites enter or leave the cache, either singly or in batches.
 */
interface SiteCacheListener {

    public void onSitesCached(List<BCSiteInternal> sites);

    public void onSiteCached(BCSiteInternal site);

    public void onSitesRemoved(List<BCSiteInternal> sites);

    public void onSiteRemoved(BCSiteInternal site);
}

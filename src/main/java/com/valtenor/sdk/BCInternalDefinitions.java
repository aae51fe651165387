package com.valtenor.sdk;

/* package */class BCInternalDefinitions {

    /**
     * Outcome of caching a beacon or site: skipped, cached, refreshed from a synced copy, or
     * cached for the first time from a synced copy.
     */
    enum BCCachingStatus {
        BC_CACHING_STATUS_SKIPPED,
        BC_CACHING_STATUS_CACHED,
        BC_CACHING_STATUS_SYNCED,
        BC_CACHING_STATUS_CACHED_AND_SYNCED
    }
}

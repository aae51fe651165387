/*
 * Keeps the sync timestamps (last sync, check, refresh and confirm), a count and an active flag.
 * Every accessor is synchronized on the instance, so reads and writes from different threads do
 * not interleave.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * a representation of the synchronization state
 */
class SyncState {

    public synchronized void setActive(boolean inValue) {
        active = inValue;
    }

    public synchronized boolean getActive() {
        return active;
    }


    public synchronized void setLastSync(Date inValue) {
        lastSync = inValue;
    }

    /**
     * A null lastSync counts as older than any age; otherwise the test is strictly greater, so
     * with lastSync 5000 ms ago, 3000 gives true and 5000 gives false.
     */
    public synchronized boolean isLastSyncOlderThan(long ms) {
        return lastSync == null || (System.currentTimeMillis() - lastSync.getTime() > ms);
    }

    /**
     * Returns the stored Date itself, so changes made to it later happen outside the lock.
     */
    public synchronized Date getLastSync() {
        return lastSync;
    }

    public synchronized void setLastCheck(Date inValue) {
        lastCheck = inValue;
    }

    public synchronized boolean isLastCheckOlderThan(long ms) {
        return lastCheck == null || (System.currentTimeMillis() - lastCheck.getTime() > ms);
    }

    public synchronized Date getLastCheck() {
        return lastCheck;
    }

    public synchronized void setLastRefresh(Date inValue) {
        lastRefresh = inValue;
    }

    public synchronized Date getLastRefresh() {
        return lastRefresh;
    }

    public synchronized void setLastConfirm(Date inValue) {
        lastConfirm = inValue;
    }

    public synchronized Date getLastConfirm() {
        return lastConfirm;
    }

    public synchronized void setCount(int inValue) {
        count = inValue;
    }

    public synchronized int getCount() {
        return count;
    }

    private Date lastSync;
    private Date lastCheck;
    private Date lastRefresh;
    private Date lastConfirm;
    private int count;
    private boolean active;
}

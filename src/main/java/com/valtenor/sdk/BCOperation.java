/*
 * Base type for queued network operations. It holds each operation's type, endpoint, lifecycle
 * state and paused flag, and all four are read and written through synchronized accessors so
 * threads share consistent values. The type predicates sort operation types into caching groups.
 * shouldStart runs before execution and decides whether a request is worth sending. It first
 * requires a network connection, then asks the handler and request manager from ServiceLocator
 * whether the paginated or cache request is due. deliverResult passes control to the execute
 * method of the concrete subclass.
 */
package com.valtenor.sdk;

import android.location.Location;

abstract class BCOperation {
    /**
     * State and type each get their own lock object, so a thread reading the state never waits on
     * one that is changing the type.
     */
    private final Object stateLock = new Object();
    private final Object typeLock = new Object();
    /**
     * Null until setType is called; while it is null, getType returns null and every isCaching
     * predicate returns false.
     */
    private volatile BCOperation.BCOperationType type;
    /**
     * Starts as an empty string, so getEndpoint has a non-null value before setEndpoint runs. Both
     * endpoint accessors lock on the current value, and synchronizing on null throws
     * NullPointerException, so setEndpoint must not be given null.
     */
    private volatile String endpoint = "";
    private volatile BCOperationState state;
    /**
     * Starts false. Like the endpoint, both accessors lock on the current Boolean, so setPaused
     * must not be given null.
     */
    private volatile Boolean paused = Boolean.valueOf(false);

    /**
     * Every new operation begins in READY; the other states are set only through setState.
     */
    public BCOperation() {
        this.state = BCOperation.BCOperationState.BC_OPERATION_READY_STATE;
    }

    public void setState(BCOperationState state) {
        synchronized(this.stateLock) {
            this.state = state;
        }
    }

    public void setType(BCOperationType type) {
        synchronized(this.typeLock) {
            this.type = type;
        }
    }

    abstract void cancel();

    /**
     * Checks the subclass in a fixed order and calls its execute. CacheRequestOperation is given
     * only the callback, and any other subclass returns without doing anything.
     */
    public void deliverResult(OperationDataSource dataSource, OperationCallback callback) {
        if (this instanceof PaginatedRequestOperation) {
            ((PaginatedRequestOperation)this).execute(callback, dataSource);
        } else if (this instanceof CacheRequestOperation) {
            ((CacheRequestOperation)this).execute(callback);
        } else if (this instanceof PostObjectsRequestOperation) {
            ((PostObjectsRequestOperation)this).execute(callback, dataSource);
        }

    }

    public void setEndpoint(String endpoint) {
        synchronized(this.endpoint) {
            this.endpoint = endpoint;
        }
    }

    public String getEndpoint() {
        synchronized(this.endpoint) {
            return this.endpoint;
        }
    }

    public Boolean getPaused() {
        synchronized(this.paused) {
            return this.paused;
        }
    }

    public void setPaused(Boolean paused) {
        synchronized(this.paused) {
            this.paused = paused;
        }
    }

    public BCOperationState getState() {
        synchronized(this.stateLock) {
            return this.state;
        }
    }

    public BCOperationType getType() {
        synchronized(this.typeLock) {
            return this.type;
        }
    }

    /**
     * True for ten types: the app-wide, nearby-beacon, single-beacon and in-site beacon caches,
     * the access-summary caches, and GET_BEACONS. Each comparison reads the type again under its
     * lock.
     */
    public boolean isCachingBeacons() {
        return this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS;
    }

    /**
     * A subset of isCachingBeacons covering only the two app-wide cache types.
     */
    public boolean isCachingAllForApp() {
        return this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP;
    }

    /**
     * Reads the type once, then matches the four nearby-beacon lookup types: Bluetooth address,
     * Eddystone UID, iBeacon key and serial number.
     */
    public boolean isCachingNearbyBeacon() {
        BCOperationType type = this.getType();
        return type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS || type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID || type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER;
    }

    /**
     * Matches six types: the beacons-in-site and access-summaries-in-site caches, plus the four
     * nearby-beacon lookups that isCachingNearbyBeacon also matches.
     */
    public boolean isCachingBeaconsInSite() {
        return this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID;
    }

    /**
     * Matches the three site cache types and GET_SITES.
     */
    public boolean isCachingSites() {
        return this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION || this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID || this.getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES;
    }

    public boolean isCachingBeaconRegions() {
        return this.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS;
    }

    public boolean isFinished() {
        return this.getState() == BCOperationState.BC_OPERATION_FINISHED_STATE;
    }

    public boolean isCancelled() {
        return this.getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE;
    }

    /**
     * Returns false to skip an operation whose data is already fresh enough. Types that no branch
     * below checks, such as PostObjectsRequestOperation, only need a connection.
     */
    public boolean shouldStart() {
        // The connectivity check comes first, so without a network no handler or request manager
        // lookup happens.
        if (!NetworkUtils.isConnected(ValteNorSDKService.getServiceContext())) {
            return false;
        } else {
            if (this instanceof PaginatedRequestOperation) {
                PaginatedRequestOperation paginatedRequestOperation = (PaginatedRequestOperation)this;
                // When modifiedAfter is set, the request is an incremental refresh and is gated by
                // isCacheRefreshDue; otherwise it is a full sync gated by isFullSyncDue.
                if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                    if (paginatedRequestOperation.getModifiedAfter() != null) {
                        if (!ServiceLocator.getInstance().getHandler().isCacheRefreshDue()) {
                            return false;
                        }
                    } else if (!ServiceLocator.getInstance().getHandler().isFullSyncDue()) {
                        return false;
                    }
                } else {
                    // A nearby-beacon lookup is skipped when the beacon was synced within the last hour.
                    BCBeaconInternal beacon;
                    if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        beacon = ServiceLocator.getInstance().getHandler().findBeaconByIBeaconKey(paginatedRequestOperation.getIbeaconKey());
                        // 3600000 ms is 60 × 60 × 1000. A beacon synced 30 minutes ago gives
                        // 1800000 < 3600000, so the lookup is skipped. An unknown beacon, one that
                        // is neither synced nor restored, or one with no sync time lets the lookup
                        // proceed.
                        if (beacon != null && beacon.isSyncedOrRestored() && beacon.getSyncedAt() != null && System.currentTimeMillis() - beacon.getSyncedAt().getTime() < 3600000L) {
                            return false;
                        }
                    } else if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        beacon = ServiceLocator.getInstance().getHandler().findBeaconByBluetoothAddress(paginatedRequestOperation.getBluetoothAddress());
                        if (beacon != null && beacon.isSyncedOrRestored() && beacon.getSyncedAt() != null && System.currentTimeMillis() - beacon.getSyncedAt().getTime() < 3600000L) {
                            return false;
                        }
                    } else if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                        beacon = ServiceLocator.getInstance().getHandler().findBeaconByEddystoneUid(paginatedRequestOperation.getEddystoneUid());
                        if (beacon != null && beacon.isSyncedOrRestored() && beacon.getSyncedAt() != null && System.currentTimeMillis() - beacon.getSyncedAt().getTime() < 3600000L) {
                            return false;
                        }
                    } else if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER) {
                        beacon = ServiceLocator.getInstance().getHandler().findBeaconBySerialNumber(paginatedRequestOperation.getSerialNumber());
                        if (beacon != null && beacon.isSyncedOrRestored() && beacon.getSyncedAt() != null && System.currentTimeMillis() - beacon.getSyncedAt().getTime() < 3600000L) {
                            return false;
                        }
                    } else if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                        // Uses the same split as the app-wide case: incremental requests go ahead
                        // only when isSiteSyncStale reports the site stale, and full requests only
                        // when the site has never been synced.
                        if (paginatedRequestOperation.getModifiedAfter() != null) {
                            if (!ServiceLocator.getInstance().getHandler().isSiteSyncStale(paginatedRequestOperation.getSiteId())) {
                                return false;
                            }
                        } else if (!ServiceLocator.getInstance().getHandler().isSiteNeverSynced(paginatedRequestOperation.getSiteId())) {
                            return false;
                        }
                    } else if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                        // Fetching every site for the app depends only on the request manager's
                        // isSyncDue.
                        if (!ServiceLocator.getInstance().getRequestManager().isSyncDue()) {
                            return false;
                        }
                    } else if (paginatedRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                        // With no last known location, the request always goes ahead.
                        Location lastLocation = SiteLocationUpdater.getLastLocation();
                        if (lastLocation != null) {
                            // Location.distanceTo returns metres. A device 100 m from the last
                            // location gives 100 < 250, so the request is skipped; at 300 m it
                            // proceeds.
                            double distanceBetween = (double)paginatedRequestOperation.getLocation().distanceTo(lastLocation);
                            if (distanceBetween < 250.0D) {
                                return false;
                            }
                        }
                    }
                }
            } else if (this instanceof CacheRequestOperation) {
                CacheRequestOperation cacheRequestOperation = (CacheRequestOperation)this;
                // For this type the path holds the Bluetooth address. Any synced beacon skips the
                // fetch; unlike the nearby lookups there is no age limit, and isSynced is checked
                // rather than isSyncedOrRestored.
                if (cacheRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    BCBeaconInternal beacon = ServiceLocator.getInstance().getHandler().findBeaconByBluetoothAddress(cacheRequestOperation.getPath());
                    if (beacon != null && beacon.isSynced()) {
                        return false;
                    }
                } else if (cacheRequestOperation.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    // A single-site fetch goes ahead only when the request manager reports that
                    // site stale.
                    if (!ServiceLocator.getInstance().getRequestManager().isSiteStale(cacheRequestOperation.getSiteId())) {
                        return false;
                    }
                }
            }

            // Reached only after every check that applies to this operation has passed.
            BCLog.Log.d("BCOperation", "OPERATION SHOULD START for %s", this.getType());
            BCLog.Log.d("BCOperation", "executing operation at %s", this.getEndpoint());
            return true;
        }
    }

    /**
     * Lifecycle values. The constructor sets READY, isFinished and isCancelled test FINISHED and
     * CANCELLED, and any other transition comes from callers through setState.
     */
    public static enum BCOperationState {
        BC_OPERATION_PAUSED_STATE,
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE;
    }

    /**
     * Operation kinds. The isCaching predicates above test only some of them, and shouldStart
     * checks freshness for only a few; every other type needs just a connection to start.
     */
    public static enum BCOperationType {
        BC_OPERATION_TYPE_UNKNOWN,
        BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
        BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
        BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
        BC_OPERATION_TYPE_POST_BEACON_VISITS,
        BC_OPERATION_TYPE_POST_EVENTS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_BEACON_VERSION,
        BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
        BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION,
        BC_OPERATION_TYPE_LATEST_BEACON,
        BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE,
        BC_OPERATION_TYPE_GET_APP_TOKEN,
        BC_OPERATION_TYPE_GET_TEAMS,
        BC_OPERATION_TYPE_GET_APPS,
        BC_OPERATION_TYPE_GET_TEAMMATES,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_CATEGORIES,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_BEACONS_IN_STARTER_PACK_WITH_CLAIM_CODE,
        BC_OPERATION_TYPE_GET_TEAM_INVITES,
        BC_OPERATION_TYPE_SEND_TEAM_INVITE,
        BC_OPERATION_TYPE_GET_ALERTS,
        BC_OPERATION_TYPE_GET_TEAM_INSIGHTS,
        BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
        BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS,
        BC_OPERATION_TYPE_GET_BEACON_INSIGHTS,
        BC_OPERATION_TYPE_GET_APP_INSIGHTS,
        BC_OPERATION_TYPE_CREATE_BEACON,
        BC_OPERATION_TYPE_UPDATE_BEACON,
        BC_OPERATION_TYPE_MOVE_BEACON,
        BC_OPERATION_TYPE_DELETE_BEACON,
        BC_OPERATION_TYPE_CREATE_TEAM,
        BC_OPERATION_TYPE_UPDATE_TEAM,
        BC_OPERATION_TYPE_DELETE_TEAM,
        BC_OPERATION_TYPE_SWITCH_TO_TEAM,
        BC_OPERATION_TYPE_CREATE_APP,
        BC_OPERATION_TYPE_UPDATE_APP,
        BC_OPERATION_TYPE_DELETE_APP,
        BC_OPERATION_TYPE_CREATE_SITE,
        BC_OPERATION_TYPE_UPDATE_SITE,
        BC_OPERATION_TYPE_DELETE_SITE,
        BC_OPERATION_TYPE_CREATE_CATEGORY,
        BC_OPERATION_TYPE_CREATE_CATEGORIES,
        BC_OPERATION_TYPE_UPDATE_CATEGORY,
        BC_OPERATION_TYPE_DELETE_CATEGORY,
        BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER,
        BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP,
        BC_OPERATION_TYPE_CACHE_APP_WITH_APP_TOKEN,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER,
        BC_OPERATION_TYPE_START_PURRING,
        BC_OPERATION_TYPE_GET_MILK,
        BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS,
        BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM,
        BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE,
        BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE,
        BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS,
        BC_OPERATION_TYPE_GET_FUTURE_SETTINGS,
        BC_OPERATION_TYPE_FIRMWARE_CONFIRM;
    }
}

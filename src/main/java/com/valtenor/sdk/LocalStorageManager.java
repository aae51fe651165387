/*
 * Persists beacons, sites, beacon visits, events, event summaries, retry records and cache sync
 * states in a local SQLite database, and rebuilds those objects from its rows. Each data method is
 * synchronized and gets the database through openReadableDatabase or openWritableDatabase. It runs
 * its statements in a transaction that commits only when setTransactionSuccessful is reached, so a
 * failure rolls back everything written in that transaction. Writes turn objects into
 * ContentValues and mostly upsert by looking a key up first, while reads map cursor columns by
 * their position in the static column arrays. Storage needs the useLocalStorage setting and a
 * non-null Context: without either, the open methods return null and the data methods return null,
 * an empty result, or do nothing.
 */
package com.valtenor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ConfigListener so that settings changes reach onOptionsChanged. The instance's
 * monitor serializes the synchronized public methods, and the private helpers run only inside
 * them, on the SQLiteDatabase they are handed.
 */
class LocalStorageManager implements ConfigListener {
    private static String TAG = "BCLocalStorageManager";
    private Context context;
    /**
     * Built in the constructor or in onOptionsChanged when storage is enabled, or lazily by the
     * open methods; close() sets it back to null, after which the next open builds a new helper if
     * storage is still enabled.
     */
    private DatabaseHelper dbHelper;
    /**
     * Field initializers run before the constructor body, so the isEnabled() check in the
     * constructor already sees the current setting; onOptionsChanged stores a fresh value whenever
     * settings change.
     */
    private volatile Boolean enabled = ServiceLocator.getInstance().getSettings().useLocalStorage();
    /**
     * Column order matters: readBeaconByQuery reads by position, e.g. index 10 as syncedAt and 21
     * as wireframeURL, so inserting or moving a name here shifts every later index. syncStatus is
     * not selected and appears only in the lookup WHERE clauses, and iBeaconKey at index 2 is
     * selected but not read back.
     */
    private static String[] beaconColumns = {"beaconID", "bluetoothAddress", "iBeaconKey", "major", "minor", "proximityUUIDString", "siteID", "siteName", "name", "serialNumber", "syncedAt", "measuredPowerAt1Meter", "mapID", "mapPointX", "mapPointY", "networkAccessOwnershipID", "networkAccessPermittedRoleIDs", "networkAccessBeginsAt", "networkAccessEndsAt", "eddystoneUID", "eddystoneURL", "wireframeURL"};
    /**
     * Positions 0 to 32 line up one for one with the reads in readBeaconVisit, e.g. 11 is beganAt,
     * 27 lastPostedAt and 32 currentlyVisiting.
     */
    private static String[] beaconVisitColumns = {"beaconVisitID", "SDKVersion", "firmwareUID", "proximityUUIDString", "bluetoothAddress", "major", "minor", "serialNumber", "siteID", "deviceUUID", "sessionUUID", "beganAt", "rssiWhenVisitBegan", "endedAt", "rssiWhenVisitEnded", "batteryLevel", "latitude", "longitude", "deviceWasClosestAt", "cDist", "rssiWhenDeviceWasClosest", "enteredCProxAt", "rssiWhenCProxEntered", "exitedCProxAt", "rssiWhenCProxExited", "cProxID", "lastRangedAt", "lastPostedAt", "beganInBackground", "endedInBackground", "version", "beaconModeID", "currentlyVisiting"};
    /**
     * Positions line up with readSiteByQuery; positions 9 to 11 hold JSON text that is parsed back
     * into the access type, maps and address.
     */
    private static String[] siteColumns = {"beaconCount", "createdAt", "modifiedAt", "cachedAt", "siteID", "name", "teamID", "notes", "syncedAt", "siteAccessTypeInJson", "mapsInJson", "addressInJson"};
    /**
     * readCacheState reads positions 0 to 5 into the SyncState and returns position 6,
     * cacheTypeKey, as the map key; the cacheType column is only filtered on and never selected.
     */
    private static String[] cacheStateColumns = {"isUnauthorized", "lastCompletedFullSync", "lastCompletedRefresh", "latestModifiedAt", "lastValidatedWithNoActionRequired", "objectCountAfterLastSync", "cacheTypeKey"};
    private static String[] beaconCategoryColumns = {"beaconID", "categoryID", "name"};
    /**
     * parentID holds the ID of whichever beacon, category or site owns the value; readCustomValues
     * filters on it but does not read it back from position 3.
     */
    private static String[] customValueColumns = {"customValueID", "ckey", "value", "parentID"};
    private static String[] customValueBeaconColumns = {"customValueID", "beaconID"};
    private static String[] customValueSiteColumns = {"customValueID", "siteID"};
    private static String[] customValueCategoryColumns = {"customValueID", "categoryID"};
    /**
     * Positions 0 to 23 line up with readEvent, e.g. 11 beganAt, 12 endedAt and 23 lastPostedAt,
     * the columns the prune queries test.
     */
    private static String[] eventColumns = {"eventID", "eventIdentifier", "eventName", "customDeviceIdentifier", "sessionUUID", "siteID", "siteName", "beaconID", "beaconName", "categoryID", "categoryName", "beganAt", "endedAt", "rssi", "accuracy", "mapID", "mapX", "mapY", "beganInBackground", "endedInBackground", "value1", "value2", "value3", "lastPostedAt"};
    /**
     * Positions line up with readEventSummary; eventIdentifier is the key saveEventSummary matches
     * on.
     */
    private static String[] eventSummaryColumns = {"eventIdentifier", "eventName", "triggeredCount", "firstTriggeredAt", "lastTriggeredAt"};
    /**
     * BCVisitStatus stores RetryInfo under these names: serialNumber holds the token, status the
     * backoff factor, missesCounter the attempt count and lastRangedAt the last attempt time.
     */
    private static String[] visitStatusColumns = {"serialNumber", "status", "missesCounter", "lastRangedAt"};

    /**
     * Registers as a listener first, then builds the helper only when a context is given and
     * storage is enabled; otherwise the helper stays null until an open call or onOptionsChanged
     * creates it.
     */
    public LocalStorageManager(Context context) {
        ServiceLocator.getInstance().getSettings().addListener(this);
        this.context = context;
        if (context != null && isEnabled()) {
            this.dbHelper = new DatabaseHelper(this.context);
        }
    }

    /**
     * Returns the first beacon row with this serial number whose syncStatus differs from the
     * unauthorized value, or null when storage is off or no row matches. readBeaconByQuery turns
     * its own failures into null, so a failed read also returns null here.
     */
    public synchronized BCBeaconInternal findBeaconBySerialNumber(String serialNumber) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        BCBeaconInternal beacon;
        try {
            // SQL three-valued logic applies: a row whose syncStatus is NULL makes "not syncStatus
            // = ?" evaluate to NULL, so such a row is not returned either.
            beacon = readBeaconByQuery("serialNumber = ? and not syncStatus = ?", new String[]{serialNumber, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
        } finally {
            try {
                // endTransaction commits only if setTransactionSuccessful ran and rolls back
                // otherwise; its own exceptions are swallowed so they cannot replace the result
                // being returned.
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
        return beacon;
    }

    /**
     * Same lookup keyed on bluetoothAddress; any exception is turned into null and the transaction
     * is still ended in the finally block.
     */
    public synchronized BCBeaconInternal findBeaconByBluetoothAddress(String address) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        try {
            BCBeaconInternal beacon = readBeaconByQuery("bluetoothAddress = ? and not syncStatus = ?", new String[]{address, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return beacon;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same lookup keyed on iBeaconKey, with null for disabled storage, no match or failure.
     */
    public synchronized BCBeaconInternal findBeaconByIBeaconKey(String iBeaconKey) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        try {
            BCBeaconInternal beacon = readBeaconByQuery("iBeaconKey = ? and not syncStatus = ?", new String[]{iBeaconKey, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return beacon;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same lookup keyed on eddystoneUID, the column insertBeacon fills from the beacon's Eddystone
     * data.
     */
    public synchronized BCBeaconInternal findBeaconByEddystoneUID(String EddystoneUID) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        try {
            BCBeaconInternal beacon = readBeaconByQuery("eddystoneUID = ? and not syncStatus = ?", new String[]{EddystoneUID, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return beacon;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * selection and selectionArgs go straight to the query as a WHERE clause and its bound values,
     * so a null selection returns every visit. getReadableDatabase can throw, and this is the only
     * reader that guards the open, turning that into an empty list; a read exception also yields
     * an empty list, while a null from readBeaconVisits is passed through as it is.
     */
    public synchronized List<BCBeaconVisit> getBeaconVisits(String selection, String[] selectionArgs) {
        SQLiteDatabase db = null;
        try {
            db = openReadableDatabase();
        } catch (Exception ignored) {
        }
        if (db == null) {
            return new ArrayList<>();
        }
        db.beginTransaction();
        try {
            List<BCBeaconVisit> beaconVisits = readBeaconVisits(selection, selectionArgs, db);
            db.setTransactionSuccessful();
            return beaconVisits;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the events matching the caller's WHERE clause, or an empty list when storage is off
     * or the read throws.
     */
    public synchronized List<BCEvent> getEvents(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return new ArrayList<>();
        }
        db.beginTransaction();
        try {
            List<BCEvent> events = readEvents(selection, selectionArgs, db);
            db.setTransactionSuccessful();
            return events;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Gives back a summary only when exactly one row matches; zero rows and several matches both
     * give null, as do disabled storage and read failures.
     */
    public synchronized BCEventSummary getEventSummary(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        try {
            List<BCEventSummary> eventSummaries = readEventSummaries(selection, selectionArgs, db);
            db.setTransactionSuccessful();
            return eventSummaries.size() == 1 ? eventSummaries.get(0) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rebuilds RetryInfo objects from the BCVisitStatus rows matching the caller's WHERE clause;
     * the result is an empty list when storage is off or the read throws.
     */
    public synchronized List<RetryInfo> getVisitStatuses(String selection, String[] selectionArgs) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return new ArrayList<>();
        }
        db.beginTransaction();
        try {
            List<RetryInfo> visitStatuses = readVisitStatuses(selection, selectionArgs, db);
            db.setTransactionSuccessful();
            return visitStatuses;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the field once into a local before closing; afterwards the open methods create a new
     * helper on their next call if storage is still enabled.
     */
    public synchronized void close() {
        DatabaseHelper helper = this.dbHelper;
        if (helper != null) {
            helper.close();
            this.dbHelper = null;
        }
    }

    /**
     * Reports the latest value stored by the field initializer or by onOptionsChanged.
     */
    public boolean isEnabled() {
        synchronized (this.enabled) {
            return this.enabled.booleanValue();
        }
    }

    /**
     * Only ever creates a helper: turning storage off leaves an existing helper open, but the open
     * methods check isEnabled first and return null, so every data method becomes a no-op until
     * storage is turned back on.
     */
    @Override
    public synchronized void onOptionsChanged() {
        this.enabled = ServiceLocator.getInstance().getSettings().useLocalStorage();
        if (this.context != null && isEnabled() && this.dbHelper == null) {
            this.dbHelper = new DatabaseHelper(this.context);
        }
    }

    /**
     * Runs the query inside the caller's transaction and closes the cursor in finally even if a
     * row fails to map. Row order is whatever the query returns, since no ordering is given.
     */
    private List<BCEventSummary> readEventSummaries(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<BCEventSummary> eventSummaries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCEventSummary", eventSummaryColumns, selection, selectionArgs, null, null, null);
            if (cursor == null) {
                return null;
            }
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                eventSummaries.add(readEventSummary(cursor));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventSummaries;
    }

    /**
     * Deletes every row of BCVisitStatus; a failure is printed and the delete is rolled back.
     */
    public synchronized void clearVisitStatuses() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            db.delete("BCVisitStatus", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes the BCVisitStatus row keyed by the token and ignores null or blank tokens. There is
     * no catch here, so a delete failure rolls back and propagates to the caller.
     */
    public synchronized void removeVisitStatus(RetryInfo retryInfo) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        if (retryInfo != null && !StringUtils.isBlank(retryInfo.getToken())) {
            db.beginTransaction();
            try {
                db.delete("BCVisitStatus", "serialNumber = ?", new String[]{retryInfo.getToken()});
                db.setTransactionSuccessful();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Upserts the retry record keyed by its token through saveVisitStatus; null or blank tokens
     * are skipped, and failures are printed and rolled back.
     */
    public synchronized void putVisitStatus(RetryInfo retryInfo) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        if (retryInfo != null && !StringUtils.isBlank(retryInfo.getToken())) {
            db.beginTransaction();
            try {
                saveVisitStatus(retryInfo, db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Wipes the cached sync states of all cache types at once.
     */
    public synchronized void clearCacheStates() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            db.delete("BCCacheState", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void removeCacheStates(int cacheType) {
        SQLiteDatabase db = openWritableDatabase();
        // Only cache types 0 to 3 are accepted; for example -1 or 4 returns without touching the
        // table, and a null database does the same.
        if (db != null && cacheType <= 3) {
            if (cacheType < 0) {
                return;
            }
            db.beginTransaction();
            try {
                db.delete("BCCacheState", " cacheType = ?", new String[]{String.valueOf(cacheType)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds a map from cacheTypeKey to SyncState for one cache type in 0..3. Any other type or
     * disabled storage returns an empty map, and a read failure midway returns the entries
     * gathered so far.
     */
    public synchronized Map<String, SyncState> getCacheStates(int cacheType) {
        Map<String, SyncState> cacheStates = new HashMap<>();
        if (cacheType <= 3 && cacheType >= 0) {
            SQLiteDatabase db = openReadableDatabase();
            if (db == null) {
                return cacheStates;
            }
            db.beginTransaction();
            try {
                Cursor cacheStateCursor = db.query("BCCacheState", cacheStateColumns, "cacheType = ?", new String[]{String.valueOf(cacheType)}, null, null, null);
                if (cacheStateCursor != null) {
                    cacheStateCursor.moveToFirst();
                    while (!cacheStateCursor.isAfterLast()) {
                        SyncState syncState = new SyncState();
                        String identifier = readCacheState(syncState, cacheStateCursor);
                        // Rows whose cacheTypeKey is NULL are skipped; if two rows share a key,
                        // the later row in cursor order replaces the earlier one in the map.
                        if (identifier != null) {
                            cacheStates.put(identifier, syncState);
                        }
                        cacheStateCursor.moveToNext();
                    }
                    cacheStateCursor.close();
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
            return cacheStates;
        }
        return cacheStates;
    }

    /**
     * Writes one row per map entry, tagged with cacheType, inside a single transaction. If any
     * entry fails, for example a null SyncState making buildCacheStateValues throw, every row of
     * this call is rolled back. A null map, a null database or a type outside 0..3 writes nothing.
     */
    public synchronized void putCacheStates(Map<String, SyncState> map, int cacheType) {
        SQLiteDatabase db = openWritableDatabase();
        if (db != null && map != null && cacheType <= 3) {
            if (cacheType < 0) {
                return;
            }
            db.beginTransaction();
            try {
                for (String identifier : map.keySet()) {
                    ContentValues cacheStateValues = buildCacheStateValues(identifier, map.get(identifier));
                    cacheStateValues.put("cacheType", Integer.valueOf(cacheType));
                    // replace inserts the row, or first removes any existing row it clashes with
                    // on a unique or primary key of BCCacheState, so whether a key is overwritten
                    // depends on that table's constraints.
                    db.replace("BCCacheState", null, cacheStateValues);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public synchronized void replaceSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Delete and insert share one transaction, so if insertSite throws, the rollback
            // restores the old site row and its custom values instead of losing them.
            deleteSiteRows(site, db);
            insertSite(site, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void replaceBeacon(BCBeaconInternal beacon, String siteID) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Replaces the beacon together with its categories and custom values in one
            // transaction, matching the old rows by the beacon's own beaconID.
            deleteBeacon(beacon, db);
            insertBeacon(beacon, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads the site row by ID, skipping unauthorized rows the same way the beacon lookups do. It
     * returns null when storage is off, no row matches or mapping fails.
     */
    public synchronized BCSiteInternal findSiteBySiteID(String siteID) {
        SQLiteDatabase db = openReadableDatabase();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        try {
            BCSiteInternal site = readSiteByQuery("siteID = ? and not syncStatus = ?", new String[]{siteID, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return site;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes the site's custom values and its row together; a failure rolls back both.
     */
    public synchronized void removeSite(BCSiteInternal site) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            deleteSiteRows(site, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes the beacon's category links, their custom values, its own custom values and its row
     * in one transaction.
     */
    public synchronized void removeBeacon(BCBeaconInternal beacon) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            deleteBeacon(beacon, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Skips a null event or one whose eventID is blank, since saveEvent matches existing rows by
     * that ID.
     */
    public synchronized void putEvent(BCEvent event) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        if (event != null) {
            if (!StringUtils.isBlank(event.getEventID())) {
                db.beginTransaction();
                try {
                    saveEvent(event, db);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        db.endTransaction();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * The whole list is written in one transaction, so one failing event rolls back all of them;
     * events here are not checked for a blank eventID.
     */
    public synchronized void putEvents(List<BCEvent> events) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            for (BCEvent event : events) {
                saveEvent(event, db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Skips a null summary or a blank eventIdentifier, the key that saveEventSummary upserts on.
     */
    public synchronized void putEventSummary(BCEventSummary eventSummary) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        if (eventSummary != null) {
            if (!StringUtils.isBlank(eventSummary.getEventIdentifier())) {
                db.beginTransaction();
                try {
                    saveEventSummary(eventSummary, db);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        db.endTransaction();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * The open is wrapped in a try, so a failing database open is dropped silently like a disabled
     * store. Save failures, such as a null beganAt in buildVisitValues, are printed and rolled
     * back.
     */
    public synchronized void putBeaconVisit(BCBeaconVisit beaconVisit) {
        SQLiteDatabase db = null;
        try {
            db = openWritableDatabase();
        } catch (Exception ignored) {
        }
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            saveBeaconVisit(beaconVisit, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null or empty lists are ignored; otherwise every visit is upserted in one transaction and a
     * single failure rolls back the whole batch.
     */
    public synchronized void putBeaconVisits(List<BCBeaconVisit> beaconVisits) {
        SQLiteDatabase db = openWritableDatabase();
        if (db != null && beaconVisits != null && beaconVisits.size() > 0) {
            db.beginTransaction();
            try {
                for (BCBeaconVisit beaconVisit : beaconVisits) {
                    saveBeaconVisit(beaconVisit, db);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Prunes in two separate transactions: the age pass commits on its own, so its deletions stand
     * even if the count cap below fails.
     */
    public synchronized void pruneEvents(Date cutoffDate, int maxRecordCount) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Dates are stored as epoch milliseconds, so the cutoff is compared as a number. Only
            // events that have both ended and been posted are eligible, so unfinished or unposted
            // events survive.
            db.delete("BCEvent", "beganAt < ? and endedAt is not null and lastPostedAt is not null", new String[]{String.valueOf(cutoffDate.getTime())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
        // A cap of zero or less turns the count limit off and leaves only the age pass.
        if (maxRecordCount <= 0) {
            return;
        }
        db.beginTransaction();
        try {
            // The cap counts every ended and posted event regardless of cutoffDate, as the age pass
            // above has already removed those before it.
            String selection = "endedAt is not null and lastPostedAt is not null";
            int count = countRows("BCEvent", selection, db);
            if (count > maxRecordCount) {
                // Example: 130 eligible events with a cap of 100 give a limit of 30, so the 30
                // eligible events with the earliest beganAt are deleted and 100 remain; the limit
                // is bound as a parameter in the subquery.
                String deleteWhere = String.format(Locale.US, "eventID in (select eventID from BCEvent where %s order by beganAt asc limit ?)", selection);
                int rows = db.delete("BCEvent", deleteWhere, new String[]{String.valueOf(count - maxRecordCount)});
                BCLog.Log.d(TAG, "BCEvent deleted %d rows", Integer.valueOf(rows));
            }
            db.setTransactionSuccessful();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same two-pass pruning as pruneEvents, applied to visits, with the age pass and the count cap
     * in separate transactions.
     */
    public synchronized void pruneBeaconVisits(Date cutoffDate, int maxRecordCount) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Eligible visits began before the cutoff, have ended, and have a lastPostedAt no
            // earlier than endedAt.
            db.delete("BCBeaconVisit", "beganAt < ? and endedAt is not null and lastPostedAt is not null and lastPostedAt >= endedAt", new String[]{String.valueOf(cutoffDate.getTime())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
        if (maxRecordCount <= 0) {
            return;
        }
        db.beginTransaction();
        try {
            // Example: 250 matching visits with a cap of 200 put a limit of 50 into the subquery
            // text, so the 50 with the earliest beganAt are deleted.
            String selection = "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt";
            int count = countRows("BCBeaconVisit", selection, db);
            if (count > maxRecordCount) {
                // Drop the oldest posted visits beyond the allowed count
                String deleteWhere = String.format(Locale.US, "beaconVisitID in (select beaconVisitID from BCBeaconVisit where %s order by beganAt asc limit %d)", "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt", Integer.valueOf(count - maxRecordCount));
                int rows = db.delete("BCBeaconVisit", deleteWhere, null);
                BCLog.Log.d(TAG, "BCBeaconVisit deleted %d rows", Integer.valueOf(rows));
            }
            db.setTransactionSuccessful();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    private int countRows(String table, String selection, SQLiteDatabase db) {
        // Builds "select count(*) from table where selection" by string formatting with no bound
        // arguments, so the selection passed in must be complete SQL without placeholders; it
        // returns 0 when the cursor is null or has no row.
        Cursor cursor = db.rawQuery(String.format(Locale.US, "select count(*) from %s where %s", table, selection), null);
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Maps a SyncState to BCCacheState columns: getActive is stored as 1 or 0 in isUnauthorized,
     * and readCacheState turns any value above 0 back into true. Null dates are left out of the
     * values, so on insert those columns take their table default.
     */
    private ContentValues buildCacheStateValues(String key, SyncState syncState) {
        ContentValues values = new ContentValues();
        values.put("cacheTypeKey", key);
        values.put("isUnauthorized", Integer.valueOf(syncState.getActive() ? 1 : 0));
        if (syncState.getLastSync() != null) {
            values.put("lastCompletedFullSync", Long.valueOf(syncState.getLastSync().getTime()));
        }
        if (syncState.getLastCheck() != null) {
            values.put("lastCompletedRefresh", Long.valueOf(syncState.getLastCheck().getTime()));
        }
        if (syncState.getLastRefresh() != null) {
            values.put("latestModifiedAt", Long.valueOf(syncState.getLastRefresh().getTime()));
        }
        if (syncState.getLastConfirm() != null) {
            values.put("lastValidatedWithNoActionRequired", Long.valueOf(syncState.getLastConfirm().getTime()));
        }
        values.put("objectCountAfterLastSync", Integer.valueOf(syncState.getCount()));
        return values;
    }

    // Lazily creates the helper; returns null while storage is disabled or there is no context
    private SQLiteDatabase openReadableDatabase() {
        if (!isEnabled() || this.context == null) {
            return null;
        }
        if (this.dbHelper == null) {
            this.dbHelper = new DatabaseHelper(this.context);
        }
        // getReadableDatabase can throw; getBeaconVisits is the only reader that wraps this open
        // in a try.
        return this.dbHelper.getReadableDatabase();
    }

    /**
     * Same gate and lazy helper creation as openReadableDatabase, but asks for a writable
     * database; putBeaconVisit is the only writer that wraps this open in a try.
     */
    private SQLiteDatabase openWritableDatabase() {
        if (!isEnabled() || this.context == null) {
            return null;
        }
        if (this.dbHelper == null) {
            this.dbHelper = new DatabaseHelper(this.context);
        }
        return this.dbHelper.getWritableDatabase();
    }

    private void deleteSiteRows(BCSiteInternal site, SQLiteDatabase db) {
        // Custom values are keyed by parentID, so those whose parent is this site are removed
        // before the site row itself.
        db.delete("BCCustomValue", "parentID = ?", new String[]{site.getSiteID()});
        db.delete("BCSite", "siteID = ?", new String[]{site.getSiteID()});
    }

    private void deleteBeacon(BCBeaconInternal beacon, SQLiteDatabase db) {
        // Categories go first because deleteBeaconCategories reads the BCBeaconCategory rows to
        // learn which category IDs own custom values; deleting the link rows earlier would leave
        // those values in place.
        deleteBeaconCategories(beacon.getBeaconID(), db);
        db.delete("BCCustomValue", "parentID = ?", new String[]{beacon.getBeaconID()});
        db.delete("BCBeacon", "beaconID = ?", new String[]{beacon.getBeaconID()});
    }

    private void deleteBeaconCategories(String beaconID, SQLiteDatabase db) {
        // A blank beaconID returns early without removing any category rows or category custom
        // values; deleteBeacon still deletes by that ID afterwards.
        if (StringUtils.isBlank(beaconID)) {
            return;
        }
        List<BCCategory> beaconCategories = readBeaconCategories(beaconID, db);
        for (BCCategory beaconCategory : beaconCategories) {
            // Each linked category's custom values are removed by its categoryID before the link
            // rows themselves are deleted.
            db.delete("BCCustomValue", "parentID = ?", new String[]{beaconCategory.getCategoryID()});
        }
        db.delete("BCBeaconCategory", "beaconID = ?", new String[]{beaconID});
    }

    /**
     * Called only after deleteSiteRows in the same transaction, so it inserts without checking for
     * an existing row, and any optional field left out simply takes the column default.
     */
    private void insertSite(BCSiteInternal site, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconCount", Integer.valueOf(site.getBeaconCount()));
        if (site.getCreatedAt() != null) {
            values.put("createdAt", Long.valueOf(site.getCreatedAt().getTime()));
        }
        if (site.getModifiedAt() != null) {
            values.put("modifiedAt", Long.valueOf(site.getModifiedAt().getTime()));
        }
        if (site.getCachedAt() != null) {
            values.put("cachedAt", Long.valueOf(site.getCachedAt().getTime()));
        }
        values.put("siteID", site.getSiteID());
        values.put("name", site.getName());
        if (site.getTeamID() != null) {
            values.put("teamID", site.getTeamID());
        }
        if (site.getNotes() != null) {
            values.put("notes", site.getNotes());
        }
        if (site.getSyncedAt() != null) {
            values.put("syncedAt", Long.valueOf(site.getSyncedAt().getTime()));
        }
        if (site.getSyncStatus() != null) {
            values.put("syncStatus", Integer.valueOf(site.getSyncStatus().getValue()));
        }
        if (site.getSiteAccessType() != null) {
            // The access type, maps and address are stored as Gson JSON text and parsed back with
            // the same Gson instance in readSiteByQuery.
            values.put("siteAccessTypeInJson", GsonHolder.getGson().toJson(site.getSiteAccessType()));
        }
        BCMap[] maps = site.getMaps();
        // An empty maps array is not stored, so after a round trip setMaps is never called for
        // that site.
        if (maps != null && maps.length > 0) {
            values.put("mapsInJson", GsonHolder.getGson().toJson(maps));
        }
        if (site.getAddress() != null) {
            values.put("addressInJson", GsonHolder.getGson().toJson(site.getAddress()));
        }
        db.insert("BCSite", null, values);
        // Each custom value is linked to the site through parentID = siteID, the key that
        // deleteSiteRows and readSiteByQuery use.
        for (BCCustomValue customValue : site.getCustomValues()) {
            insertCustomValue(customValue, site.getSiteID(), db);
        }
    }

    /**
     * Called only from replaceBeacon after deleteBeacon, so it writes the beacon row and then its
     * categories and custom values without checking for existing rows.
     */
    private void insertBeacon(BCBeaconInternal beacon, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beacon.getBeaconID());
        values.put("bluetoothAddress", beacon.getBluetoothAddress());
        values.put("iBeaconKey", beacon.getIBeaconKey());
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        values.put("proximityUUIDString", beacon.getProximityUUIDString());
        values.put("siteID", beacon.getSiteID());
        values.put("siteName", beacon.getSiteName());
        values.put("name", beacon.getName());
        values.put("serialNumber", beacon.getSerialNumber());
        if (beacon.getSyncedAt() != null) {
            values.put("syncedAt", Long.valueOf(beacon.getSyncedAt().getTime()));
        }
        if (beacon.getSyncStatus() != null) {
            values.put("syncStatus", Integer.valueOf(beacon.getSyncStatus().getValue()));
        }
        // The beacon's own measured power wins; the loudness setting's value is used only when the
        // beacon has none, and with neither the column is left out.
        if (beacon.getMeasuredPowerAt1Meter() != null) {
            values.put("measuredPowerAt1Meter", Integer.valueOf(beacon.getMeasuredPowerAt1Meter()));
        } else if (beacon.getBeaconLoudness() != null) {
            values.put("measuredPowerAt1Meter", Integer.valueOf(beacon.getBeaconLoudness().getMeasuredPowerAt1Meter()));
        }
        // Map ID and both coordinates are written together, which readBeaconByQuery needs: it
        // rebuilds the map point only when all three columns are non-null.
        if (beacon.getMapPoint() != null) {
            values.put("mapID", beacon.getMapPoint().getMapID());
            values.put("mapPointX", beacon.getMapPoint().getPoint().getX());
            values.put("mapPointY", beacon.getMapPoint().getPoint().getY());
        }
        // readBeaconByQuery restores network access only when both the ownership ID and the role
        // ID list are stored and the list parses; begin and end times are read back only in that
        // case.
        if (beacon.getNetworkAccess() != null) {
            if (beacon.getNetworkAccess().getOwnerShip() != null) {
                values.put("networkAccessOwnershipID", Integer.valueOf(beacon.getNetworkAccess().getOwnerShip().getId()));
            }
            if (beacon.getNetworkAccess().getPermittedRoles() != null) {
                // Role IDs are flattened into a comma-separated string, which parseRoleIds splits
                // again on read.
                values.put("networkAccessPermittedRoleIDs", joinRoleIds(beacon.getNetworkAccess().getPermittedRoles()));
            }
            if (beacon.getNetworkAccess().getBeginsAt() != null) {
                values.put("networkAccessBeginsAt", Long.valueOf(beacon.getNetworkAccess().getBeginsAt().getTime()));
            }
            if (beacon.getNetworkAccess().getEndsAt() != null) {
                values.put("networkAccessEndsAt", Long.valueOf(beacon.getNetworkAccess().getEndsAt().getTime()));
            }
        }
        if (beacon.getEddystone() != null) {
            if (beacon.getEddystone().getUid() != null) {
                values.put("eddystoneUID", beacon.getEddystone().getUid());
            }
            if (beacon.getEddystone().getURL() != null) {
                values.put("eddystoneURL", beacon.getEddystone().getURL());
            }
        }
        if (beacon.getWireframeURLString() != null) {
            values.put("wireframeURL", beacon.getWireframeURLString());
        }
        db.insert("BCBeacon", null, values);
        // Categories and custom values are inserted after the row, and a null array for either is
        // skipped.
        if (beacon.getCategories() != null) {
            for (BCCategory category : beacon.getCategories()) {
                insertCategory(beacon.getBeaconID(), category, db);
            }
        }
        if (beacon.getCustomValues() != null) {
            for (BCCustomValue customValue : beacon.getCustomValues()) {
                insertCustomValue(customValue, beacon.getBeaconID(), db);
            }
        }
    }

    /**
     * Links the category to the beacon through a BCBeaconCategory row and stores the category's
     * custom values with the categoryID as parentID, which readBeaconCategories uses to reload
     * them.
     */
    private void insertCategory(String beaconID, BCCategory beaconCategory, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("categoryID", beaconCategory.getCategoryID());
        values.put("name", beaconCategory.getName());
        db.insert("BCBeaconCategory", null, values);
        for (BCCustomValue customValue : beaconCategory.getCustomValues()) {
            insertCustomValue(customValue, beaconCategory.getCategoryID(), db);
        }
    }

    /**
     * Custom values of beacons, categories and sites share one table and are told apart only by
     * parentID; the key goes into the ckey column.
     */
    private void insertCustomValue(BCCustomValue customValue, String parentID, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("customValueID", customValue.getCustomValueID());
        values.put("ckey", customValue.getKey());
        values.put("value", customValue.getValue());
        values.put("parentID", parentID);
        db.insert("BCCustomValue", null, values);
    }

    // Stores role ids as a comma separated list
    private String joinRoleIds(BCNetworkAccessRole[] roles) {
        // Example: roles with IDs 3, 7 and 12 give "3,7,12"; the comma is added before every ID
        // except the first, and an empty array gives an empty string.
        StringBuilder idsBuilder = new StringBuilder();
        for (BCNetworkAccessRole role : roles) {
            if (idsBuilder.length() != 0) {
                idsBuilder.append(',');
            }
            idsBuilder.append(role.getId());
        }
        return idsBuilder.toString();
    }

    /**
     * Upserts by beaconVisitID: the values are built first, then the table is searched for that
     * ID.
     */
    private void saveBeaconVisit(BCBeaconVisit beaconVisit, SQLiteDatabase db) {
        ContentValues values = buildVisitValues(beaconVisit, db);
        List<BCBeaconVisit> existingVisits = readBeaconVisits("beaconVisitID = ?", new String[]{beaconVisit.getBeaconVisitID()}, db);
        // A null list means the lookup query itself failed; the method then writes nothing, while
        // the caller still marks the transaction successful.
        if (existingVisits == null) {
            return;
        }
        // Exactly one match is updated in place; no match, or more than one, leads to an insert.
        if (existingVisits.size() == 1) {
            db.update("BCBeaconVisit", values, "beaconVisitID = ?", new String[]{beaconVisit.getBeaconVisitID()});
        } else {
            db.insert("BCBeaconVisit", null, values);
        }
    }

    /**
     * Upserts by eventID the same way. Because buildEventValues leaves out null dates and flags,
     * an update keeps the stored value for any such field.
     */
    private void saveEvent(BCEvent theEvent, SQLiteDatabase db) {
        ContentValues values = buildEventValues(theEvent, db);
        List<BCEvent> events = readEvents("eventID = ?", new String[]{theEvent.getEventID()}, db);
        if (events.size() == 1) {
            db.update("BCEvent", values, "eventID = ?", new String[]{theEvent.getEventID()});
        } else {
            db.insert("BCEvent", null, values);
        }
    }

    /**
     * Upserts by eventIdentifier; null first or last triggered times are left out of the values,
     * so an update keeps the stored ones.
     */
    private void saveEventSummary(BCEventSummary eventSummary, SQLiteDatabase db) {
        ContentValues values = buildEventSummaryValues(eventSummary, db);
        List<BCEventSummary> existingSummaries = readEventSummaries("eventIdentifier = ?", new String[]{eventSummary.getEventIdentifier()}, db);
        if (existingSummaries.size() == 1) {
            db.update("BCEventSummary", values, "eventIdentifier = ?", new String[]{eventSummary.getEventIdentifier()});
        } else {
            db.insert("BCEventSummary", null, values);
        }
    }

    /**
     * Unlike the event builder, this writes explicit NULLs for absent end, closest, CProx, ranged
     * and posted times, so updating an existing visit clears values the new object no longer has.
     * beganAt is read without a null check and must be set.
     */
    private ContentValues buildVisitValues(BCBeaconVisit beaconVisit, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconVisitID", beaconVisit.getBeaconVisitID());
        values.put("SDKVersion", beaconVisit.getSDKVersion());
        values.put("firmwareUID", beaconVisit.getFirmwareUID());
        values.put("proximityUUIDString", beaconVisit.getProximityUUIDString());
        values.put("bluetoothAddress", beaconVisit.getBluetoothAddress());
        values.put("major", beaconVisit.getMajor());
        values.put("minor", beaconVisit.getMinor());
        values.put("serialNumber", beaconVisit.getSerialNumber());
        values.put("siteID", beaconVisit.getSiteID());
        values.put("deviceUUID", beaconVisit.getDeviceUUID());
        values.put("sessionUUID", beaconVisit.getSessionUUID());
        values.put("beganAt", Long.valueOf(beaconVisit.getBeganAt().getTime()));
        values.put("rssiWhenVisitBegan", beaconVisit.getRSSIWhenVisitBegan());
        if (beaconVisit.getEndedAt() == null) {
            values.putNull("endedAt");
        } else {
            values.put("endedAt", Long.valueOf(beaconVisit.getEndedAt().getTime()));
        }
        values.put("rssiWhenVisitEnded", beaconVisit.getRSSIWhenVisitEnded());
        values.put("batteryLevel", beaconVisit.getBatteryLevel());
        values.put("latitude", Double.valueOf(beaconVisit.getLatitude()));
        values.put("longitude", Double.valueOf(beaconVisit.getLongitude()));
        if (beaconVisit.getDeviceWasClosestAt() == null) {
            values.putNull("deviceWasClosestAt");
        } else {
            values.put("deviceWasClosestAt", Long.valueOf(beaconVisit.getDeviceWasClosestAt().getTime()));
        }
        values.put("cDist", beaconVisit.getCDist());
        values.put("rssiWhenDeviceWasClosest", beaconVisit.getRSSIWhenDeviceWasClosest());
        if (beaconVisit.getEnteredCProxAt() == null) {
            values.putNull("enteredCProxAt");
        } else {
            values.put("enteredCProxAt", Long.valueOf(beaconVisit.getEnteredCProxAt().getTime()));
        }
        values.put("rssiWhenCProxEntered", beaconVisit.getRSSIWhenCProxEntered());
        if (beaconVisit.getExitedCProxAt() == null) {
            values.putNull("exitedCProxAt");
        } else {
            values.put("exitedCProxAt", Long.valueOf(beaconVisit.getExitedCProxAt().getTime()));
        }
        values.put("rssiWhenCProxExited", beaconVisit.getRSSIWhenCProxExited());
        values.put("cProxID", beaconVisit.getCProxID());
        if (beaconVisit.getLastRangedAt() != null) {
            values.put("lastRangedAt", Long.valueOf(beaconVisit.getLastRangedAt().getTime()));
        } else {
            values.putNull("lastRangedAt");
        }
        if (beaconVisit.getLastPostedAt() == null) {
            values.putNull("lastPostedAt");
        } else {
            values.put("lastPostedAt", Long.valueOf(beaconVisit.getLastPostedAt().getTime()));
        }
        values.put("beganInBackground", Integer.valueOf(beaconVisit.getBeganInBackground() ? 1 : 0));
        values.put("endedInBackground", Integer.valueOf(beaconVisit.getEndedInBackground() ? 1 : 0));
        values.put("version", beaconVisit.getVersion());
        values.put("beaconModeID", beaconVisit.getBeaconModeID());
        // Stored as a Boolean; readBeaconVisit reads this column back with getInt and treats 1 as
        // true.
        values.put("currentlyVisiting", Boolean.valueOf(beaconVisit.isCurrentlyVisiting()));
        return values;
    }

    /**
     * Optional dates, background flags and lastPostedAt are added only when non-null; the string
     * and numeric getters are put as they return.
     */
    private ContentValues buildEventValues(BCEvent theEvent, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventID", theEvent.getEventID());
        values.put("eventIdentifier", theEvent.getEventIdentifier());
        values.put("eventName", theEvent.getEventName());
        values.put("customDeviceIdentifier", theEvent.getCustomDeviceIdentifier());
        values.put("sessionUUID", theEvent.getSessionUUID());
        values.put("siteID", theEvent.getSiteID());
        values.put("siteName", theEvent.getSiteName());
        values.put("beaconID", theEvent.getBeaconID());
        values.put("beaconName", theEvent.getBeaconName());
        values.put("categoryID", theEvent.getCategoryID());
        values.put("categoryName", theEvent.getCategoryName());
        if (theEvent.getBeganAt() != null) {
            values.put("beganAt", Long.valueOf(theEvent.getBeganAt().getTime()));
        }
        if (theEvent.getEndedAt() != null) {
            values.put("endedAt", Long.valueOf(theEvent.getEndedAt().getTime()));
        }
        values.put("rssi", theEvent.getRSSI());
        values.put("accuracy", theEvent.getAccuracy());
        values.put("mapID", theEvent.getMapID());
        values.put("mapX", theEvent.getMapX());
        values.put("mapY", theEvent.getMapY());
        if (theEvent.getBeganInBackground() != null) {
            values.put("beganInBackground", Integer.valueOf(theEvent.getBeganInBackground().booleanValue() ? 1 : 0));
        }
        if (theEvent.getEndedInBackground() != null) {
            values.put("endedInBackground", Integer.valueOf(theEvent.getEndedInBackground().booleanValue() ? 1 : 0));
        }
        values.put("value1", theEvent.getValue1());
        values.put("value2", theEvent.getValue2());
        values.put("value3", theEvent.getValue3());
        if (theEvent.getLastPostedAt() != null) {
            values.put("lastPostedAt", Long.valueOf(theEvent.getLastPostedAt().getTime()));
        }
        return values;
    }

    /**
     * triggeredCount is put as the getter returns it; only the two timestamps are optional.
     */
    private ContentValues buildEventSummaryValues(BCEventSummary eventSummary, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventIdentifier", eventSummary.getEventIdentifier());
        values.put("eventName", eventSummary.getEventName());
        values.put("triggeredCount", eventSummary.getTriggeredCount());
        if (eventSummary.getFirstTriggeredAt() != null) {
            values.put("firstTriggeredAt", Long.valueOf(eventSummary.getFirstTriggeredAt().getTime()));
        }
        if (eventSummary.getLastTriggeredAt() != null) {
            values.put("lastTriggeredAt", Long.valueOf(eventSummary.getLastTriggeredAt().getTime()));
        }
        return values;
    }

    /**
     * The token becomes serialNumber, the key that saveVisitStatus and removeVisitStatus match on;
     * a null last attempt time is left out, so an update keeps the stored one.
     */
    private ContentValues buildVisitStatusValues(RetryInfo visitStatus, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("serialNumber", visitStatus.getToken());
        values.put("status", Integer.valueOf(visitStatus.getBackoffFactor()));
        values.put("missesCounter", Integer.valueOf(visitStatus.getAttemptCount()));
        if (visitStatus.getLastAttemptAt() != null) {
            values.put("lastRangedAt", Long.valueOf(visitStatus.getLastAttemptAt().getTime()));
        }
        return values;
    }

    /**
     * Upserts by token: exactly one existing row is updated, otherwise a row is inserted.
     */
    private void saveVisitStatus(RetryInfo visitStatus, SQLiteDatabase db) {
        ContentValues values = buildVisitStatusValues(visitStatus, db);
        List<RetryInfo> existingStatuses = readVisitStatuses("serialNumber = ?", new String[]{visitStatus.getToken()}, db);
        if (existingStatuses.size() == 1) {
            db.update("BCVisitStatus", values, "serialNumber = ?", new String[]{visitStatus.getToken()});
        } else {
            db.insert("BCVisitStatus", null, values);
        }
    }

    /**
     * Builds a beacon from the first matching row only, then loads its categories and custom
     * values with further queries on the same database. Any exception, including one from the
     * nested reads, is swallowed and returns null, and the cursor is closed in finally either way.
     */
    private BCBeaconInternal readBeaconByQuery(String selection, String[] selectionArgs, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeacon", beaconColumns, selection, selectionArgs, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            BCBeaconInternal beacon = new BCBeaconInternal();
            beacon.setBeaconID(cursor.getString(0));
            beacon.setBluetoothAddress(cursor.getString(1));
            // Major and minor are set only when their columns are non-NULL.
            if (!cursor.isNull(3)) {
                beacon.setMajor(cursor.getInt(3));
            }
            if (!cursor.isNull(4)) {
                beacon.setMinor(cursor.getInt(4));
            }
            beacon.setProximityUUIDString(cursor.getString(5));
            beacon.setSiteID(cursor.getString(6));
            beacon.setSiteName(cursor.getString(7));
            beacon.setName(cursor.getString(8));
            beacon.setSerialNumber(cursor.getString(9));
            if (!cursor.isNull(10)) {
                beacon.setSyncedAt(new Date(cursor.getLong(10)));
            }
            if (!cursor.isNull(11)) {
                beacon.setMeasuredPowerAt1Meter(cursor.getInt(11));
            }
            // A restored beacon is marked BC_SYNC_STATUS_RESTORED whatever syncStatus its row
            // held, since that column is not selected.
            beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            if (!cursor.isNull(12) && !cursor.isNull(13) && !cursor.isNull(14)) {
                BCPoint point = new BCPoint();
                point.setX(cursor.getDouble(13));
                point.setY(cursor.getDouble(14));
                BCMapPoint mapPoint = new BCMapPoint();
                mapPoint.setMapID(cursor.getString(12));
                mapPoint.setPoint(point);
                beacon.setMapPoint(mapPoint);
            }
            // Network access is rebuilt only when ownership and role IDs are both stored; if the
            // role string fails to parse, the whole network access is dropped, including any begin
            // and end times.
            if (!cursor.isNull(15) && !cursor.isNull(16)) {
                BCNetworkAccess network = new BCNetworkAccess();
                BCNetworkAccessOwnerShip ownerShip = new BCNetworkAccessOwnerShip();
                ownerShip.setId(cursor.getInt(15));
                network.setOwnership(ownerShip);
                BCNetworkAccessRole[] roles = parseRoleIds(cursor.getString(16));
                if (roles != null) {
                    network.setPermittedRoles(roles);
                    if (!cursor.isNull(17)) {
                        network.setBeginsAt(new Date(cursor.getLong(17)));
                    }
                    if (!cursor.isNull(18)) {
                        network.setEndsAt(new Date(cursor.getLong(18)));
                    }
                    beacon.setNetworkAccess(network);
                }
            }
            // An Eddystone object is created when either the UID or the URL is stored, with only
            // the present fields set.
            if (!cursor.isNull(19) || !cursor.isNull(20)) {
                BCEddystone beaconEddystone = new BCEddystone();
                if (!cursor.isNull(19)) {
                    beaconEddystone.setUid(cursor.getString(19));
                }
                if (!cursor.isNull(20)) {
                    beaconEddystone.setURL(cursor.getString(20));
                }
                beacon.setEddystone(beaconEddystone);
            }
            if (!cursor.isNull(21)) {
                beacon.setWireframeURLString(cursor.getString(21));
            }
            beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            // Categories and custom values are looked up by beaconID, and readBeaconCategories
            // also loads each category's custom values.
            List<BCCategory> beaconCategories = readBeaconCategories(beacon.getBeaconID(), db);
            beacon.setCategories(beaconCategories.toArray(new BCCategory[beaconCategories.size()]));
            List<BCCustomValue> customValues = readCustomValues(beacon.getBeaconID(), db);
            beacon.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));
            return beacon;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Example: "3,7,12" gives three roles with IDs 3, 7 and 12, while "3,x" logs the parse error
     * and returns null. An empty string splits into one empty part that fails to parse, so it also
     * returns null, as does a string of only commas, which splits into no parts.
     */
    private BCNetworkAccessRole[] parseRoleIds(String roleIds) {
        String[] roleIdArray = roleIds.split(",");
        if (roleIdArray.length <= 0) {
            return null;
        }
        BCNetworkAccessRole[] accessRoles = new BCNetworkAccessRole[roleIdArray.length];
        int index = 0;
        for (String roleIdString : roleIdArray) {
            BCNetworkAccessRole accessRole = new BCNetworkAccessRole();
            try {
                accessRole.setId(Integer.valueOf(roleIdString));
                accessRoles[index] = accessRole;
                index++;
            } catch (NumberFormatException e) {
                BCLog.Log.d(TAG, e.toString());
                return null;
            }
        }
        return accessRoles;
    }

    /**
     * Returns the categories linked to the beacon, each with its custom values; the nested
     * readCustomValues query runs while this cursor is still open. Unlike readCustomValues, this
     * method lets exceptions reach its caller.
     */
    private List<BCCategory> readBeaconCategories(String beaconID, SQLiteDatabase db) {
        List<BCCategory> categories = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeaconCategory", beaconCategoryColumns, "beaconID = ?", new String[]{beaconID}, null, null, null);
            if (cursor == null) {
                return categories;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BCCategory beaconCategory = new BCCategory();
                beaconCategory.setCategoryID(cursor.getString(1));
                beaconCategory.setName(cursor.getString(2));
                categories.add(beaconCategory);
                List<BCCustomValue> customValues = readCustomValues(beaconCategory.getCategoryID(), db);
                beaconCategory.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));
                cursor.moveToNext();
            }
            return categories;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A query or mapping failure is printed, and whatever values were read so far are returned.
     */
    private List<BCCustomValue> readCustomValues(String parentID, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<>();
        Cursor cursor = null;
        try {
            try {
                cursor = db.query("BCCustomValue", customValueColumns, "parentID = ?", new String[]{parentID}, null, null, null);
                if (cursor != null) {
                    // The cursor starts before the first row, so moveToNext both advances and ends
                    // the loop; an empty result adds nothing.
                    while (cursor.moveToNext()) {
                        BCCustomValue customValue = new BCCustomValue();
                        customValue.setCustomValueID(cursor.getString(0));
                        customValue.setKey(cursor.getString(1));
                        customValue.setValue(cursor.getString(2));
                        customValues.add(customValue);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return customValues;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Fills the sync state from a BCCacheState row and returns its cache key
    private String readCacheState(SyncState cacheInfo, Cursor cursor) {
        // NULL columns leave the SyncState's own defaults in place; isUnauthorized feeds
        // setActive, and any value above 0 means true.
        if (!cursor.isNull(0)) {
            cacheInfo.setActive(cursor.getInt(0) > 0);
        }
        if (!cursor.isNull(1)) {
            cacheInfo.setLastSync(new Date(cursor.getLong(1)));
        }
        if (!cursor.isNull(2)) {
            cacheInfo.setLastCheck(new Date(cursor.getLong(2)));
        }
        if (!cursor.isNull(3)) {
            cacheInfo.setLastRefresh(new Date(cursor.getLong(3)));
        }
        if (!cursor.isNull(4)) {
            cacheInfo.setLastConfirm(new Date(cursor.getLong(4)));
        }
        if (!cursor.isNull(5)) {
            cacheInfo.setCount(cursor.getInt(5));
        }
        // A NULL key comes back as null, which getCacheStates uses to skip the row.
        return cursor.getString(6);
    }

    /**
     * Returns null rather than an empty list when the query throws or gives no cursor;
     * saveBeaconVisit relies on that null to skip the write.
     */
    private List<BCBeaconVisit> readBeaconVisits(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<BCBeaconVisit> beaconVisits = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("BCBeaconVisit", beaconVisitColumns, selection, selectionArgs, null, null, null);
        } catch (Exception ignored) {
        }
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            beaconVisits.add(readBeaconVisit(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return beaconVisits;
    }

    /**
     * Maps one row by the positions in beaconVisitColumns; NULL numeric and date columns leave the
     * visit's own defaults, and string columns are copied as read, nulls included.
     */
    private BCBeaconVisit readBeaconVisit(Cursor cursor) {
        BCBeaconVisit beaconVisit = new BCBeaconVisit();
        beaconVisit.setBeaconVisitID(cursor.getString(0));
        beaconVisit.setSDKVersion(cursor.getString(1));
        beaconVisit.setFirmwareUID(cursor.getString(2));
        beaconVisit.setProximityUUIDString(cursor.getString(3));
        beaconVisit.setBluetoothAddress(cursor.getString(4));
        if (!cursor.isNull(5)) {
            beaconVisit.setMajor(cursor.getInt(5));
        }
        if (!cursor.isNull(6)) {
            beaconVisit.setMinor(cursor.getInt(6));
        }
        beaconVisit.setSerialNumber(cursor.getString(7));
        beaconVisit.setSiteID(cursor.getString(8));
        beaconVisit.setDeviceUUID(cursor.getString(9));
        beaconVisit.setSessionUUID(cursor.getString(10));
        if (!cursor.isNull(11)) {
            beaconVisit.setBeganAt(new Date(cursor.getLong(11)));
        }
        if (!cursor.isNull(12)) {
            beaconVisit.setRSSIWhenVisitBegan(cursor.getInt(12));
        }
        if (!cursor.isNull(13)) {
            beaconVisit.setEndedAt(new Date(cursor.getLong(13)));
        }
        if (!cursor.isNull(14)) {
            beaconVisit.setRSSIWhenVisitEnded(cursor.getInt(14));
        }
        if (!cursor.isNull(15)) {
            beaconVisit.setBatteryLevel(cursor.getInt(15));
        }
        if (!cursor.isNull(16)) {
            beaconVisit.setLatitude(cursor.getDouble(16));
        }
        if (!cursor.isNull(17)) {
            beaconVisit.setLongitude(cursor.getDouble(17));
        }
        if (!cursor.isNull(18)) {
            beaconVisit.setDeviceWasClosestAt(new Date(cursor.getLong(18)));
        }
        if (!cursor.isNull(19)) {
            beaconVisit.setCDist(cursor.getDouble(19));
        }
        if (!cursor.isNull(20)) {
            beaconVisit.setRSSIWhenDeviceWasClosest(cursor.getInt(20));
        }
        if (!cursor.isNull(21)) {
            beaconVisit.setEnteredCProxAt(new Date(cursor.getLong(21)));
        }
        if (!cursor.isNull(22)) {
            beaconVisit.setRSSIWhenCProxEntered(cursor.getInt(22));
        }
        if (!cursor.isNull(23)) {
            beaconVisit.setExitedCProxAt(new Date(cursor.getLong(23)));
        }
        if (!cursor.isNull(24)) {
            beaconVisit.setRSSIWhenCProxExited(cursor.getInt(24));
        }
        if (!cursor.isNull(25)) {
            beaconVisit.setCProxID(cursor.getInt(25));
        }
        if (!cursor.isNull(26)) {
            beaconVisit.setLastRangedAt(new Date(cursor.getLong(26)));
        }
        if (!cursor.isNull(27)) {
            beaconVisit.setLastPostedAt(new Date(cursor.getLong(27)));
        }
        if (!cursor.isNull(28)) {
            // Only the stored value 1 counts as true; any other non-NULL number reads as false.
            beaconVisit.setBeganInBackground(cursor.getInt(28) == 1);
        }
        if (!cursor.isNull(29)) {
            beaconVisit.setEndedInBackground(cursor.getInt(29) == 1);
        }
        beaconVisit.setVersion(cursor.getString(30));
        if (!cursor.isNull(31)) {
            beaconVisit.setBeaconModeID(cursor.getInt(31));
        }
        if (!cursor.isNull(32)) {
            beaconVisit.setIsCurrentlyVisiting(cursor.getInt(32) == 1);
        }
        return beaconVisit;
    }

    /**
     * Returns null when the query gives no cursor; query exceptions are not caught here but by the
     * method that owns the transaction.
     */
    private List<BCEvent> readEvents(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<BCEvent> events = new ArrayList<>();
        Cursor cursor = db.query("BCEvent", eventColumns, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            events.add(readEvent(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    /**
     * Same positional mapping as eventColumns; mapID and the three value strings are copied as
     * read, NULL included.
     */
    private BCEvent readEvent(Cursor cursor) {
        BCEvent theEvent = new BCEvent();
        theEvent.setEventID(cursor.getString(0));
        theEvent.setEventIdentifier(cursor.getString(1));
        theEvent.setEventName(cursor.getString(2));
        theEvent.setCustomDeviceIdentifier(cursor.getString(3));
        theEvent.setSessionUUID(cursor.getString(4));
        theEvent.setSiteID(cursor.getString(5));
        theEvent.setSiteName(cursor.getString(6));
        theEvent.setBeaconID(cursor.getString(7));
        theEvent.setBeaconName(cursor.getString(8));
        theEvent.setCategoryID(cursor.getString(9));
        theEvent.setCategoryName(cursor.getString(10));
        if (!cursor.isNull(11)) {
            theEvent.setBeganAt(new Date(cursor.getLong(11)));
        }
        if (!cursor.isNull(12)) {
            theEvent.setEndedAt(new Date(cursor.getLong(12)));
        }
        if (!cursor.isNull(13)) {
            theEvent.setRSSI(cursor.getInt(13));
        }
        if (!cursor.isNull(14)) {
            theEvent.setAccuracy(cursor.getDouble(14));
        }
        theEvent.setMapID(cursor.getString(15));
        if (!cursor.isNull(16)) {
            theEvent.setMapX(cursor.getDouble(16));
        }
        if (!cursor.isNull(17)) {
            theEvent.setMapY(cursor.getDouble(17));
        }
        if (!cursor.isNull(18)) {
            theEvent.setBeganInBackground(cursor.getInt(18) == 1);
        }
        if (!cursor.isNull(19)) {
            theEvent.setEndedInBackground(cursor.getInt(19) == 1);
        }
        theEvent.setValue1(cursor.getString(20));
        theEvent.setValue2(cursor.getString(21));
        theEvent.setValue3(cursor.getString(22));
        if (!cursor.isNull(23)) {
            theEvent.setLastPostedAt(new Date(cursor.getLong(23)));
        }
        return theEvent;
    }

    /**
     * triggeredCount and both timestamps are set only for non-NULL columns.
     */
    private BCEventSummary readEventSummary(Cursor cursor) {
        BCEventSummary eventSummary = new BCEventSummary();
        eventSummary.setEventIdentifier(cursor.getString(0));
        eventSummary.setEventName(cursor.getString(1));
        if (!cursor.isNull(2)) {
            eventSummary.setTriggeredCount(cursor.getInt(2));
        }
        if (!cursor.isNull(3)) {
            eventSummary.setFirstTriggeredAt(new Date(cursor.getLong(3)));
        }
        if (!cursor.isNull(4)) {
            eventSummary.setLastTriggeredAt(new Date(cursor.getLong(4)));
        }
        return eventSummary;
    }

    /**
     * Same pattern as readEvents, for BCVisitStatus rows; it returns null when the query gives no
     * cursor.
     */
    private List<RetryInfo> readVisitStatuses(String selection, String[] selectionArgs, SQLiteDatabase db) {
        List<RetryInfo> visitStatuses = new ArrayList<>();
        Cursor cursor = db.query("BCVisitStatus", visitStatusColumns, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            visitStatuses.add(readVisitStatus(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return visitStatuses;
    }

    /**
     * Reverses buildVisitStatusValues: serialNumber goes back to the token, status to the backoff
     * factor, missesCounter to the attempt count and lastRangedAt to the last attempt time.
     */
    private RetryInfo readVisitStatus(Cursor cursor) {
        RetryInfo retryInfo = new RetryInfo();
        retryInfo.setToken(cursor.getString(0));
        if (!cursor.isNull(1)) {
            retryInfo.setBackoffFactor(cursor.getInt(1));
        }
        if (!cursor.isNull(2)) {
            retryInfo.setAttemptCount(cursor.getInt(2));
        }
        if (!cursor.isNull(3)) {
            retryInfo.setLastAttemptAt(new Date(cursor.getLong(3)));
        }
        return retryInfo;
    }

    /**
     * Builds a site from the first matching row, then loads its custom values by siteID. Malformed
     * JSON in any of the three JSON columns makes Gson throw, which is swallowed and returns null
     * for the whole site.
     */
    private BCSiteInternal readSiteByQuery(String selection, String[] selectionArgs, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("BCSite", siteColumns, selection, selectionArgs, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            BCSiteInternal site = new BCSiteInternal();
            site.setBeaconCount(cursor.getInt(0));
            if (!cursor.isNull(1)) {
                site.setCreatedAt(new Date(cursor.getLong(1)));
            }
            if (!cursor.isNull(2)) {
                site.setModifiedAt(new Date(cursor.getLong(2)));
            }
            if (!cursor.isNull(3)) {
                site.setCachedAt(new Date(cursor.getLong(3)));
            }
            site.setSiteID(cursor.getString(4));
            if (!cursor.isNull(5)) {
                site.setName(cursor.getString(5));
            }
            if (!cursor.isNull(6)) {
                site.setTeamID(cursor.getString(6));
            }
            if (!cursor.isNull(7)) {
                site.setNotes(cursor.getString(7));
            }
            if (!cursor.isNull(8)) {
                site.setSyncedAt(new Date(cursor.getLong(8)));
            }
            if (!cursor.isNull(9)) {
                String siteAccessTypeJSON = cursor.getString(9);
                BCSiteAccessType siteAccessType = GsonHolder.getGson().fromJson(siteAccessTypeJSON, BCSiteAccessType.class);
                if (siteAccessType != null) {
                    site.setSiteAccessType(siteAccessType);
                }
            }
            if (!cursor.isNull(10)) {
                String mapsJSONString = cursor.getString(10);
                BCMap[] maps = GsonHolder.getGson().fromJson(mapsJSONString, BCMap[].class);
                if (maps != null) {
                    site.setMaps(maps);
                }
            }
            if (!cursor.isNull(11)) {
                String addressJSONString = cursor.getString(11);
                BCAddress address = GsonHolder.getGson().fromJson(addressJSONString, BCAddress.class);
                if (address != null) {
                    site.setAddress(address);
                }
            }
            // As with beacons, the row's syncStatus is not read back, so a restored site is marked
            // BC_SYNC_STATUS_RESTORED.
            site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            List<BCCustomValue> customValues = readCustomValues(site.getSiteID(), db);
            site.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));
            return site;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

/*
 * Defines the on-device SQLite schema for the SDK's cached beacons, sites, categories, custom
 * values, visits, events and sync state. SQLiteOpenHelper calls onCreate for a new file, and
 * onUpgrade or onDowngrade when the stored version differs from 21. All three lead to
 * createTables, and the two version handlers run dropTables first, so any version change discards
 * every cached row rather than migrating it. The file name is chosen again for each helper,
 * depending on whether the service context is available.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

/**
 * SQLiteOpenHelper for a specific database
 */
class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context c) {
        // Passing 21 is what triggers onUpgrade or onDowngrade for a file written under any other
        // version, so changing this number wipes and rebuilds all tables on the next open. The
        // null argument selects the default cursor factory.
        super(c, databaseFileName(), null, 21);
    }

    /**
     * This runs on every constructor call. With a service context the file is
     * "<package>.valtenor.SQLite.db", otherwise "valtenor.SQLite.db". Helpers built before and
     * after the service context exists therefore open different files.
     */
    private static String databaseFileName() {
        if (ValteNorSDKService.getServiceContext() != null) {
            return String.format(Locale.US, "%s.%s", ValteNorSDKService.getServiceContext().getPackageName(), "valtenor.SQLite.db");
        }

        return "valtenor.SQLite.db";
    }


    private void createTables(SQLiteDatabase db) {

        BCLog.Log.d("BCSQLiteOpenHelper", "createBCDatabase");

        // The nine create steps share one transaction, so a failed CREATE TABLE rolls back the
        // ones before it and leaves no half-built schema. setTransactionSuccessful is reached only
        // if every step returns.
        db.beginTransaction();
        try {
            createBeaconTable(db);
            createBeaconCategoryTable(db);
            createBeaconVisitTable(db);
            createSiteTable(db);
            createCustomValueTables(db);
            createCacheStateTable(db);
            createEventTable(db);
            createEventSummaryTable(db);
            createVisitStatusTable(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // drops all tables and creates them again
    private void dropTables(SQLiteDatabase db) {
        BCLog.Log.d("BCSQLiteOpenHelper", "upgradeBCDatabase");
        // IF EXISTS lets each drop succeed on a file that lacks some of these tables. The list
        // must name every table that createTables makes, twelve counting the four custom value
        // tables, or the CREATE TABLE for a leftover table fails.
        db.beginTransaction();

        try {
            db.execSQL("DROP TABLE IF EXISTS BCBeacon;");
            db.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
            db.execSQL("DROP TABLE IF EXISTS BCBeaconVisit;");
            db.execSQL("DROP TABLE IF EXISTS BCSite;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueSite;");
            db.execSQL("DROP TABLE IF EXISTS BCCacheState");
            db.execSQL("DROP TABLE IF EXISTS BCEvent");
            db.execSQL("DROP TABLE IF EXISTS BCEventSummary");
            db.execSQL("DROP TABLE IF EXISTS BCVisitStatus");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Recreation runs after the drops have finished, because the CREATE TABLE statements have
        // no IF NOT EXISTS and would fail on any table still present.
        createTables(db);
    }

    private void createBeaconTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BCBeacon ( beaconID TEXT, bluetoothAddress TEXT, iBeaconKey TEXT, major INTEGER, minor INTEGER, proximityUUIDString TEXT, siteID TEXT, siteName TEXT, name TEXT, serialNumber TEXT, syncedAt INTEGER, syncStatus INTEGER, measuredPowerAt1Meter INTEGER, mapID TEXT, mapPointX REAL, mapPointY REAL, networkAccessOwnershipID INTEGER, networkAccessPermittedRoleIDs TEXT, networkAccessBeginsAt INTEGER, networkAccessEndsAt INTEGER, eddystoneUID TEXT, eddystoneURL TEXT, wireframeURL TEXT);");
    }

    private void createBeaconCategoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BCBeaconCategory ( beaconID TEXT, categoryID TEXT, name TEXT );");
    }

    private void createBeaconVisitTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BCBeaconVisit ( beaconVisitID TEXT, SDKVersion TEXT, firmwareUID TEXT, proximityUUIDString TEXT, bluetoothAddress TEXT, major INTEGER, minor INTEGER, serialNumber TEXT, siteID TEXT, deviceUUID TEXT, sessionUUID TEXT, beganAt INTEGER, rssiWhenVisitBegan INTEGER, endedAt INTEGER, rssiWhenVisitEnded INTEGER, batteryLevel REAL, latitude REAL, longitude REAL, deviceWasClosestAt INTEGER, cDist REAL, rssiWhenDeviceWasClosest INTEGER, enteredCProxAt INTEGER, rssiWhenCProxEntered INTEGER, exitedCProxAt INTEGER, rssiWhenCProxExited INTEGER, cProxID INTEGER, lastRangedAt INTEGER, lastPostedAt INTEGER, beganInBackground INTEGER, endedInBackground INTEGER, version INTEGER, beaconModeID INTEGER, currentlyVisiting INTEGER );");
    }

    private void createSiteTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BCSite ( beaconCount INTEGER, createdAt INTEGER, modifiedAt INTEGER, cachedAt INTEGER, siteID TEXT, name TEXT, teamID TEXT, notes TEXT, syncedAt INTEGER, syncStatus INTEGER, siteAccessTypeInJson TEXT, mapsInJson TEXT, addressInJson TEXT );");
    }

    private void createCustomValueTables(SQLiteDatabase db) {
        // The three link tables each pair a customValueID with a beaconID, categoryID or siteID
        // column.
        db.execSQL("CREATE TABLE BCCustomValue ( customValueID TEXT, ckey TEXT, value TEXT, parentID TEXT );");

        db.execSQL("CREATE TABLE BCCustomValueBeacon ( customValueID TEXT, beaconID TEXT );");

        db.execSQL("CREATE TABLE BCCustomValueCategory ( customValueID TEXT, categoryID TEXT );");

        db.execSQL("CREATE TABLE BCCustomValueSite ( customValueID TEXT, siteID TEXT );");
    }

    private void createCacheStateTable(SQLiteDatabase db) {
        // Only this table declares a primary key. The composite key on cacheType and cacheTypeKey,
        // both NOT NULL, allows one row per pair, so a plain insert of a second row for the same
        // pair fails.
        db.execSQL("CREATE TABLE BCCacheState ( isUnauthorized INTEGER, lastCompletedFullSync INTEGER, lastCompletedRefresh INTEGER, latestModifiedAt INTEGER, lastValidatedWithNoActionRequired INTEGER, objectCountAfterLastSync INTEGER, cacheTypeKey TEXT NOT NULL, cacheType INTEGER NOT NULL, PRIMARY KEY(cacheType, cacheTypeKey) );");
    }

    private void createEventTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BCEvent ( eventID TEXT, eventIdentifier TEXT,eventName TEXT,customDeviceIdentifier TEXT,sessionUUID TEXT,siteID TEXT,siteName TEXT, beaconID TEXT, beaconName TEXT, categoryID TEXT ,categoryName TEXT, beganAt INTEGER, endedAt INTEGER, rssi INTEGER, accuracy REAL, mapID TEXT, mapX REAL, mapY REAL, beganInBackground INTEGER, endedInBackground INTEGER, value1 TEXT, value2 TEXT, value3 TEXT, lastPostedAt INTEGER );");
    }

    private void createEventSummaryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BCEventSummary ( eventIdentifier TEXT, eventName TEXT, triggeredCount INTEGER, firstTriggeredAt INTEGER, lastTriggeredAt INTEGER );");
    }

    private void createVisitStatusTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BCVisitStatus ( serialNumber TEXT, status INTEGER, missesCounter INTEGER, lastRangedAt INTEGER );");
    }

    @Override
    public synchronized void close() {
        // The message names the base file name even when the package-prefixed file is the one in
        // use.
        BCLog.Log.e("BCSQLiteOpenHelper", "valtenor.SQLite.db closed.");
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled the same way as an upgrade. Without this override,
        // SQLiteOpenHelper's default onDowngrade throws, and opening a file with a higher version
        // would fail.
        dropTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        BCLog.Log.e("BCSQLiteOpenHelper", "valtenor.SQLite.db open.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored, so every upgrade from any older version drops and
        // recreates all tables and loses all cached rows.
        dropTables(db);
    }
}

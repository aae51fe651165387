/*
 * Builds paged fetch requests through static factories, each of which sets an operation type, a
 * relative endpoint, the identifying value (kept for the getters) and any query parameters.
 * execute creates a Paginator from this operation, the endpoint, the parameters, the callback and
 * the data source on its first call, then starts fetching all pages. cancel stops that Paginator
 * when one exists and marks the operation cancelled. Factories reject a null required argument by
 * throwing a checked Exception through sneakyThrow.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class PaginatedRequestOperation extends BCOperation {
    private Paginator worker;
    /**
     * Starts empty and is replaced whole by setParameters, so factories that add no filter send no
     * query parameters.
     */
    private Map parameters;
    private String siteId;
    private Date modifiedAfter;
    private String ibeaconKey;
    private String bluetoothAddress;
    private String eddystoneUid;
    private String serialNumber;
    private Location location;

    public PaginatedRequestOperation() {
        this.parameters = new HashMap();
    }

    /**
     * Example: siteId "s1" with a null date gives endpoint "sites/s1/beacons" and no parameters; a
     * non-null date adds "modifiedAfter" formatted by DateFormatter.
     */
    public static PaginatedRequestOperation cacheBeaconsInSite(String siteId, Date modifiedAfter) {
        if(siteId == null) {
            // sneakyThrow never returns; writing it as a throw statement ends the branch without
            // needing a return after it.
            throw sneakyThrow(new Exception("Expected String is null"));
        }

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
        result.setEndpoint("sites/" + siteId + "/beacons");
        result.setSiteId(siteId);
        result.setModifiedAfter(modifiedAfter);

        if (modifiedAfter != null) {
            Map parameters = new HashMap();
            parameters.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            result.setParameters(parameters);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingBeaconsInSiteWithSiteID %s modifiedAfter %s", siteId, modifiedAfter);
        return result;
    }

    public static PaginatedRequestOperation sitesNearbyLocation(Location location) {
        if(null == location) {
            throw sneakyThrow(new Exception("Expected Location is null"));
        }

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
        result.setEndpoint("sites/nearby");
        result.setLocation(location);

        // Coordinates are sent as String.valueOf of the doubles; distance is a fixed value sent as
        // the text "3219" on every nearby-sites request.
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        String distance = String.valueOf(3219);
        Map parameters = new HashMap();
        parameters.put("latitude", latitude);
        parameters.put("longitude", longitude);
        parameters.put("distance", distance);
        result.setParameters(parameters);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");
        return result;
    }

    /**
     * Same shape as allSitesForApp but on "beacons"; a null date fetches every beacon with no
     * filter parameter.
     */
    public static PaginatedRequestOperation allBeaconsForApp(Date modifiedAfter) {
        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
        result.setEndpoint("beacons");
        result.setModifiedAfter(modifiedAfter);

        if (modifiedAfter != null) {
            Map parameters = new HashMap();
            parameters.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            result.setModifiedAfter(modifiedAfter);
            result.setParameters(parameters);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllBeaconsForAppModifiedAfter %s", modifiedAfter);
        return result;
    }

    public static PaginatedRequestOperation allSitesForApp(Date modifiedAfter) {

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
        result.setEndpoint("sites");
        result.setModifiedAfter(modifiedAfter);

        if(null != modifiedAfter) {
            Map parameters = new HashMap();
            parameters.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            result.setParameters(parameters);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllSitesForAppModifiedAfter %s", modifiedAfter);
        return result;
    }

    /**
     * The address is joined into the path as given, e.g. "AA" gives "beacons/AA/nearby"; no query
     * parameters are set.
     */
    public static PaginatedRequestOperation beaconsNearbyBluetoothAddress(String address) {
       if(null == address) {
           throw sneakyThrow(new Exception("Expected String is null"));
       }

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
        result.setEndpoint("beacons/" + address + "/nearby");

        result.setBluetoothAddress(address);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithBluetoothAddress %s", result.getBluetoothAddress());
        return result;
    }

    public static PaginatedRequestOperation beaconsNearbyIBeaconKey(String ibeaconKey) {
        if(null == ibeaconKey) {
            throw sneakyThrow(new Exception("Expected String is null"));
        }

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        result.setEndpoint("beacons/nearby");

        result.setIbeaconKey(ibeaconKey);

        // Splits on ':' and maps parts in order. "u:1:2" gives proximityUUID "u", major "1" and
        // minor "2", while "u:1" gives only proximityUUID and major. Parts after the third are
        // ignored, and String.split drops trailing empty parts.
        String[] components = ibeaconKey.split(":");

        Map parameters = new HashMap();

        if(components.length > 0) {
            parameters.put("proximityUUID", components[0]);
        }

        if(components.length > 1) {
            parameters.put("major", components[1]);
        }

        if(components.length > 2) {
            parameters.put("minor", components[2]);
        }

        result.setParameters(parameters);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithIBeaconKey %s", result.getIbeaconKey());
        return result;
    }

    /**
     * Like the Bluetooth address case: the uid goes into the path "beacons/<uid>/nearby" and no
     * parameters are set.
     */
    public static PaginatedRequestOperation beaconsNearbyEddystoneUid(String uid) {
        if(null == uid) {
            throw sneakyThrow(new Exception("Eddystone UID is null."));
        }

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID);
        result.setEndpoint("beacons" + "/" + uid + "/nearby");

        result.setEddystoneUid(uid);
        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithEddystoneUIDString %s", result.getEddystoneUid());
        return result;
    }

    public static PaginatedRequestOperation beaconsNearbySerialNumber(String serialNumber) {
        if(null == serialNumber) {
            throw sneakyThrow(new Exception("serial number is null."));
        }

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER);
        result.setEndpoint("beacons" + "/" + serialNumber + "/nearby");

        result.setSerialNumber(serialNumber);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithSerialNumber %s", result.getSerialNumber());
        return result;
    }

    /**
     * The token appears only in the path "apps/<token>/beaconRegions"; no field keeps it and no
     * parameters are set.
     */
    public static PaginatedRequestOperation beaconRegions(String apptoken) {

        if(null == apptoken) {
            throw sneakyThrow(new Exception("Expected String is null"));
        }

        PaginatedRequestOperation result = new PaginatedRequestOperation();
        result.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
        result.setEndpoint("apps" + "/" + apptoken + "/beaconRegions");

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconRegions for appToken %s", apptoken);
        return result;
    }

    public String getSiteId() {
        return this.siteId;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The Paginator is built only on the first call, and later calls restart fetching on that same
     * worker. It keeps the callback, the data source and the parameter map from the first call, so
     * setParameters after that point does not reach it.
     */
    public void execute(OperationCallback callback, OperationDataSource dataSource) {
        BCLog.Log.d("BCPaginatedRequestOperation", "Executing operation %s", this.getType());
       if(null == this.worker) {
           this.worker = new Paginator(this, this.getEndpoint(), this.parameters, callback, dataSource);
       }

        this.worker.startFetchAll();
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }

    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }

    /**
     * Works before execute as well: with no worker, only the state is set to cancelled.
     */
    @Override
    public synchronized void cancel() {
        Paginator worker = this.worker;
        if(null != worker) {
            worker.cancel();
        }
        this.setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    public void setIbeaconKey(String ibeaconKey) {
        this.ibeaconKey = ibeaconKey;
    }

    public String getIbeaconKey() {
        return this.ibeaconKey;
    }

    public String getBluetoothAddress() {
        return this.bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public void setEddystoneUid(String uid) {
        this.eddystoneUid = uid;
    }

    public void setSerialNumber(String serial) {
        this.serialNumber = serial;
    }

    public String getEddystoneUid() {
        return this.eddystoneUid;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public Date getModifiedAfter() {
        return this.modifiedAfter;
    }

    public Location getLocation() {
        return this.location;
    }

    public Paginator getWorker() {
        return this.worker;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the given Throwable, checked or not, is thrown unchanged;
        // the RuntimeException return type is never actually produced.
        throw (T) thrown;
    }
}

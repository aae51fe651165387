package com.valtenor.sdk;

import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Beacon model that can be passed in a Bundle or Intent because it is Parcelable. BCBeaconInternal
 * implements it; cloud requests report through BCBeaconCallback, and commands sent to the beacon
 * over Bluetooth (settings and firmware updates, data arrays) through BCBeaconCommandCallback.
 */
public interface BCBeacon extends Parcelable {

    BCBeacon copy();

    void copyApiPropertiesFromBeacon(BCBeacon beacon);

    Double getAccuracy();

    BCBatteryStatus getBatteryStatus();

    String getBeaconID();

    BCBeaconMode getBeaconMode();

    BCBeaconRegion getBeaconRegion();

    String getCacheIdentifier();

    Date getCachedAt();

    BCCategory[] getCategories();

    BCCustomValue[] getCustomValues();

    BCEddystone getEddystone();

    Date getLastRangedAt();

    Integer getMajor();

    BCMapPoint getMapPoint();

    Integer getMeasuredPowerAt1Meter();

    String getMessage();

    Integer getMinor();

    String getName();

    BCProximity getProximity();

    String getProximityUUIDString();

    Integer getRSSI();

    String getSerialNumber();

    String getSiteID();

    String getSiteName();

    String getUptime();

    String getWireframeURLString();

    boolean hasDiscoveredEddystoneURLFrame();

    boolean isEddystone();

    boolean isIBeacon();

    boolean isSyncedOrRestored();

    void setAccuracy(Double accuracy);

    void setBeaconMode(BCBeaconMode beaconMode);

    void setBeaconRegion(BCBeaconRegion beaconRegion);

    void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter);

    void setName(String name);

    void setProximity(BCProximity proximity);

    void setRSSI(Integer rssi);

    void updateBeacon(BCBeaconCallback callback);

    void refreshBeacon(BCBeaconCallback callback);

    void getLatestBeacon(BCBeaconCallback callback);

    void getLatestBeaconVersion(BCBeaconCallback callback);

    void getBeaconVersion(Integer version, BCBeaconCallback callback);

    void confirmBeaconVersion(Integer version, BCBeaconCallback callback);

    void getLatestBeaconSettings(BCBeaconCallback callback);

    void getBeaconModesFromApi(BCBeaconCallback callback, Map params);

    void getBeaconLoudnessesFromApi(BCBeaconCallback callback, Map params);

    void getBeaconTargetSpeedsFromApi(BCBeaconCallback callback, Map params);

    void getBeaconRegionsInTeamFromApi(BCBeaconCallback callback);

    void getBeaconInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback callback);

    void moveBeaconToTeam(BCTeam team, BCSite site, boolean keepCategories, BCBeaconCallback callback);

    void requestDataArrayFromBeaconEndpoint(BCBeaconUpdates.BCBeaconEndpoint endpoint, List<ByteBuffer> keys, BCBeaconCommandCallback completionHandler);

    void transportDataArrayForBeacon(ByteBuffer dataArray, BCBeaconCommandCallback completionHandler);

    void updateFirmwareInBeacon(BCBeacon beacon, String localFileUrl, BCBeaconCommandCallback completionBlock);

    void updateFirmwareInBeacon(BCBeacon beacon, BCBeaconCommandCallback completionBlock);

    void updateSettingsInBeacon(BCBeacon beacon, BCBeaconCommandCallback completionBlock);

    /**
     * The value is stored in the syncStatus column of the local cache; Gson and parcels carry the
     * constant name.
     */
    public enum BCSyncStatus {
        BC_SYNC_STATUS_NOT_SYNCED(0),
        BC_SYNC_STATUS_SYNCED(1),
        BC_SYNC_STATUS_RESTORED(2),
        BC_SYNC_STATUS_EXPIRED(3),
        BC_SYNC_STATUS_UNAUTHORIZED(4),
        BC_SYNC_STATUS_ACCESS_SYNCED(5);

        private int mValue;

        BCSyncStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Values grow with distance from immediate (1) to far (3), the same codes BCBeaconVisit keeps
     * as cProxID; unknown is 0.
     */
    public enum BCProximity {
        BC_PROXIMITY_UNKNOWN(0),
        BC_PROXIMITY_IMMEDIATE(1),
        BC_PROXIMITY_NEAR(2),
        BC_PROXIMITY_FAR(3);

        private int mValue;

        BCProximity(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Kind of a measurement read from a beacon's advertising data. BCMeasurement.getMeasurementTypeByValue
     * maps a value back to its type.
     */
    public enum BCMeasurementType {
        BC_MEASUREMENT_TYPE_TEMPERATURE_ANY(1),
        BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE(2),
        BC_MEASUREMENT_TYPE_ACCELEROMETER(3),
        BC_MEASUREMENT_TYPE_TILT(4),
        BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS(5),
        BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS(6);

        private int mValue;

        BCMeasurementType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Whether the device is inside a beacon's range, as reported by didDetermineState.
     */
    public enum BCBeaconState {
        BC_BEACON_STATE_UNKNOWN,
        BC_BEACON_STATE_INSIDE,
        BC_BEACON_STATE_OUTSIDE
    }
}

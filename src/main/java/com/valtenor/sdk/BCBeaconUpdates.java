/*
 * Keeps the most recent advertisement frame of each kind seen for one beacon, and derives
 * identity, battery, timestamps, block data and sensor readings from those frames. setAdData is
 * the entry point. Block-data fragments are gathered in partialBlockData until their count is
 * reached and are then appended to reassembledBlockData. Measurement and Eddystone telemetry
 * frames push readings into a ten-entry history per measurement type and may notify the shared
 * handler. The frame is then stored in mAdData under its kind, and lookups over several kinds pick
 * the frame with the largest numeric timestamp that carries the wanted field.
 */
package com.valtenor.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds per-beacon state behind per-field lock objects. The measurement notification casts this
 * object to BCBeaconInternal, so that path expects instances of that type. The download methods
 * rely on getBeaconID, mBeaconCallback and mOperationCallback, which this class inherits rather
 * than declares.
 */
public class BCBeaconUpdates extends BCBeaconApi {

    private static final String TAG = "BCBeaconUpdates";

    /**
     * This is a field key inside a ValteNor ad data map, read by getAdDataTypeFromValteNorAdData.
     * The BC_AD_DATA_TYPE_* keys below are the outer keys of mAdData.
     */
    public static final String BC_VALTENOR_AD_DATA_TYPE_KEY = "BC_VALTENOR_AD_DATA_TYPE_KEY";

    /**
     * Storing a frame under one of these keys replaces the previous frame of that kind, so mAdData
     * holds at most one frame per kind at any time.
     */
    public static final String BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY = "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY = "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY = "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY = "BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY = "BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY = "BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY = "BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY";
    public static final String BC_AD_DATA_TYPE_APPLE_IBEACON_KEY = "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY";
    /**
     * Despite sitting among the frame kinds, these two are field keys read from inside frame maps.
     * The uptime key is read from both telemetry and measurement frames, and the voltage key only
     * from measurement frames.
     */
    public static final String BC_AD_DATA_UPTIME_IN_SECONDS_KEY = "BC_AD_DATA_UPTIME_IN_SECONDS_KEY";
    public static final String BC_AD_DATA_VOLTAGE_IN_VOLTS_KEY = "BC_AD_DATA_VOLTAGE_IN_VOLTS_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY";
    public static final String BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY = "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY";
    public static final String BC_AD_DATA_TYPE_KEY = "BC_AD_DATA_TYPE_KEY";


    /**
     * Field keys read from inside a frame map. Values are cast to String, and the integer lookups
     * parse them as signed decimal, so a stored "-59" for measured power comes back as -59, while
     * a missing or non-numeric value comes back as null.
     */
    public static final String BC_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_AD_DATA_MAJOR_KEY = "BC_AD_DATA_MAJOR_KEY";
    public static final String BC_AD_DATA_MINOR_KEY = "BC_AD_DATA_MINOR_KEY";
    public static final String BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";
    public static final String BC_AD_DATA_BATTERY_LEVEL_KEY = "BC_AD_DATA_BATTERY_LEVEL_KEY";

    public static final String BC_AD_DATA_EDDYSTONE_UID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_EID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_EID_STRING_KEY";

    public static final String BC_AD_DATA_EDDYSTONE_URL_STRING_KEY = "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY = "BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY";
    public static final String BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_AD_DATA_TX_POWER_LEVEL_KEY = "BC_AD_DATA_TX_POWER_LEVEL_KEY";

    public static final String BC_AD_DATA_BATTERY_VOLTAGE_KEY = "BC_AD_DATA_BATTERY_VOLTAGE_KEY";
    public static final String BC_AD_DATA_TEMP_KEY = "BC_AD_DATA_TEMP_KEY";
    /**
     * The string value differs from the constant's name, so any code that builds or reads frames
     * must use this constant rather than a literal spelled like the name. Every multi-frame lookup
     * parses this field as a long, and frames whose value does not parse are left out of those
     * lookups.
     */
    public static final String BC_AD_DATA_TIMESTAMP_KEY = "BC_AD_DATA_TIMESTAMP_NAME_KEY";

    /**
     * Field keys that hold the raw reading strings. Each is read only when the matching
     * MEASUREMENT_TYPE presence key below is present in a measurement frame.
     */
    public static final String BC_AD_DATA_TEMPERATURE_ANY_KEY = "BC_AD_DATA_TEMPERATURE_ANY_KEY";
    public static final String BC_AD_DATA_TEMPERATURE_1_DEGREE_KEY = "BC_AD_DATA_TEMPERATURE_1_DEGREE_KEY";
    public static final String BC_AD_DATA_ACCELEROMETER_X_KEY = "BC_AD_DATA_ACCELEROMETER_X_KEY";
    public static final String BC_AD_DATA_ACCELEROMETER_Y_KEY = "BC_AD_DATA_ACCELEROMETER_Y_KEY";
    public static final String BC_AD_DATA_ACCELEROMETER_Z_KEY = "BC_AD_DATA_ACCELEROMETER_Z_KEY";
    public static final String BC_AD_DATA_TILT_X_KEY = "BC_AD_DATA_TILT_X_KEY";
    public static final String BC_AD_DATA_TILT_Y_KEY = "BC_AD_DATA_TILT_Y_KEY";
    public static final String BC_AD_DATA_TILT_Z_KEY = "BC_AD_DATA_TILT_Z_KEY";
    public static final String BC_AD_DATA_TILT_KEY = "BC_AD_DATA_TILT_KEY";
    public static final String BC_AD_DATA_ANGLE_KEY = "BC_AD_DATA_ANGLE_KEY";


    public static final String BC_AD_DATA_SETTINGS_VERSION_KEY = "BC_AD_DATA_SETTINGS_VERSION_KEY";
    public static final String BC_AD_DATA_AD_COUNT_KEY = "BC_AD_DATA_AD_COUNT_KEY";
    public static final String BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
    public static final String BC_AD_DATA_FIRST_DISCOVERED_AT_KEY = "BC_AD_DATA_FIRST_DISCOVERED_AT_KEY";
    public static final String BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY = "BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY";
    public static final String BC_AD_DATA_DISCOVERED_COUNT_KEY = "BC_AD_DATA_DISCOVERED_COUNT_KEY";
    public static final String BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_AD_DATA_LOCAL_NAME_KEY = "BC_AD_DATA_LOCAL_NAME_KEY";
    public static final String BC_AD_DATA_SEQUENCE_NUMBER_KEY = "BC_AD_DATA_SEQUENCE_NUMBER_KEY";
    public static final String BC_AD_DATA_FIRMWARE_UID_KEY = "BC_AD_DATA_FIRMWARE_UID_KEY";
    public static final String BC_AD_DATA_ENCRYPTED_STATUS_KEY = "BC_AD_DATA_ENCRYPTED_STATUS_KEY";

    public static final String BC_AD_DATA_BEACON_MODE_ID_KEY = "BC_AD_DATA_BEACON_MODE_ID_KEY";

    /**
     * Presence keys. updateMeasurementDataWithAdData tests containsKey on these and then reads the
     * values under the field keys above. A frame that has a value but lacks the presence key
     * contributes no reading for that type.
     */
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_ANY_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_ANY_KEY";
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE_KEY";
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_ACCELEROMETER_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_ACCELEROMETER_KEY";
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_TILT_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_TILT_KEY";
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_VOLTAGE_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_VOLTAGE_KEY";
    public static final String BC_AD_DATA_MEASUREMENT_TYPE_UPTIME_KEY = "BC_AD_DATA_MEASUREMENT_TYPE_UPTIME_KEY";

    /**
     * Keys used both in incoming block-data fragments and in the partial and reassembled records.
     * Index and count are decimal strings: count is parsed with parseInt, and index sorts by the
     * length-then-text comparator. The identifier is matched with equals to group fragments.
     */
    public static final String BC_BLOCK_DATA_COUNT_KEY = "BC_BLOCK_DATA_COUNT_KEY";
    public static final String BC_BLOCK_DATA_ENCODING_KEY = "BC_BLOCK_DATA_ENCODING_KEY";
    public static final String BC_BLOCK_DATA_IDENTIFIER_KEY = "BC_BLOCK_DATA_IDENTIFIER_KEY";
    public static final String BC_BLOCK_DATA_INDEX_KEY = "BC_BLOCK_DATA_INDEX_KEY";
    public static final String BC_BLOCK_DATA_KEY = "BC_BLOCK_DATA_KEY";
    public static final String BC_BLOCK_DATA_LENGTH_KEY = "BC_BLOCK_DATA_LENGTH_KEY";
    public static final String BC_BLOCK_DATA_REASSEMBLED_AT_KEY = "BC_BLOCK_DATA_REASSEMBLED_AT_KEY";
    public static final String BC_BLOCK_DATA_TYPE_KEY = "BC_BLOCK_DATA_TYPE_KEY";
    public static final String BC_INDEXED_BLOCK_DATA_KEY = "BC_INDEXED_BLOCK_DATA_KEY";

    public static final String BC_MODEL_NUMBER_FOR_TI = "BC010";

    public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 305000;
    public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.002f;

    protected volatile String version;
    protected volatile String pendingVersion;

    protected volatile String firmwareVersion;

    protected volatile String firmwareUID;

    protected volatile String latestFirmwareVersion;

    protected volatile String modelNumber;

    protected volatile Integer major;

    protected volatile Integer minor;

    protected volatile boolean upgradableOTA;

    protected volatile String latestFirmwareUID;
    protected volatile String peripheralIdentifier;

    /**
     * Maps each frame kind key to that frame's field map, whose values are read back as Strings.
     * No assignment appears in this class apart from the declaration, so it has to be set before
     * setAdData, copyAdData or the lookups run.
     */
    protected volatile Map mAdData;
    /**
     * Completed blocks in the order they finished, so the last element is the newest. Reassembly
     * compares incoming fragments only against that last element's identifier.
     */
    protected volatile List reassembledBlockData;
    /**
     * At most one block is in progress at a time. A fragment with a different identifier discards
     * the current record and starts a new one.
     */
    protected volatile Map partialBlockData;

    protected volatile Date lastDiscoveredAt;
    protected volatile Date needsToRediscoverAt;
    /**
     * Guarded by mSequenceNumberChangedAtLock in its getter and setter.
     */
    protected volatile Date sequenceNumberChangedAt;
    protected volatile Date firstDiscoveredAt;

    protected volatile Integer lastKnownBatteryLevel;
    /**
     * Maps each BCMeasurementType to its history list, newest at index 0 and at most
     * BC_MEASUREMENT_CACHE_COUNT long. setMeasurements can replace the whole map.
     */
    protected volatile Map mMeasurements = new ConcurrentHashMap<>();

    /**
     * Cached identifier string, refreshed from the newest ValteNor frame by getIdentifierData.
     */
    protected volatile String mIdentifierData;

    protected volatile BCTargetSpeed targetSpeed;

    protected volatile BCBeaconLoudness beaconLoudness;

    protected volatile Integer privacyDuration;

    /**
     * One lock per field, so readers of different fields never block each other. A few methods
     * hold a field lock and then take mAdDataLock through a lookup (battery level, identifier
     * data, firmware UID). No method shown here takes those locks in the opposite order.
     */
    private final Object mMajorLock = new Object();
    private final Object mMinorLock = new Object();
    private final Object mBeaconLoudnessLock = new Object();
    private final Object mTargetSpeedLock = new Object();
    private final Object mModelNumberLock = new Object();
    private final Object mLatestFirmwareVersionLock = new Object();
    private final Object mFirmwareVersionLock = new Object();
    private final Object mFirmwareUIDLock = new Object();
    private final Object mLatestFirmwareUIDLock = new Object();
    private final Object mVersionLock = new Object();
    private final Object mPeripheralIdentifierLock = new Object();
    private final Object mUpgradableOTALock = new Object();
    private final Object mPrivacyDurationLock = new Object();
    private final Object mLastKnownBatteryLevelLock = new Object();
    private final Object mFirstDiscoveredAtLock = new Object();
    private final Object mLastDiscoveredAtLock = new Object();
    private final Object mNeedsToRediscoverAtLock = new Object();
    private final Object mPendingVersionLock = new Object();
    private final Object mSequenceNumberChangedAtLock = new Object();
    private final Object mAdDataLock = new Object();
    private final Object mReassembledBlockDataLock = new Object();
    private final Object mPartialBlockDataLock = new Object();
    private final Object mMeasurementsLock = new Object();
    private final Object mMeasurementChangedLock = new Object();
    private final Object mIdentifierDataLock = new Object();

    /**
     * Maximum length of each history list. On an eleventh entry the oldest, at the end of the
     * list, is dropped.
     */
    private static final int BC_MEASUREMENT_CACHE_COUNT = 10;

    /**
     * Flag to indicate if measurements should be dispatched immediately.
     */
    private boolean mMeasurementChanged = false;


    /**
     * These are the frames consulted by the "latest ValteNor" lookups. Block data and Apple
     * iBeacon frames are not searched.
     */
    private static List mValteNorAdDataTypeKeys = Arrays.asList(
            BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY,
            BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY,
            BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY,
            BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY);

    /**
     * Frame kinds searched by the iBeacon lookups: the ValteNor iBeacon frame and the Apple
     * iBeacon frame.
     */
    private static List mIBeaconAdDataTypeKeys = Arrays.asList(
            BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY,
            BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);

    /**
     * The ValteNor list plus the Apple iBeacon frame. Only the measured-power lookup searches this
     * wider set.
     */
    private static List mAllAdDataTypeKeys = Arrays.asList(
            BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY,
            BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY,
            BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY,
            BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY,
            BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY,
            BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);

    /**
     * Leaves mAdData, reassembledBlockData and partialBlockData null. setAdData and copyAdData
     * dereference mAdData, and completing a block appends to reassembledBlockData, so both need
     * values before those calls.
     */
    public BCBeaconUpdates() {
    }

    //
    // Methods
    //

    public void setAdData(Map data, String dataTypeKey) {
        // A null dataTypeKey throws NullPointerException here. Keys are compared exactly, with
        // case mattering.
        if (dataTypeKey.equals(BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY)) {
            reassembleBlockDataWithAdData(data);
        } else if (dataTypeKey.equals(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY)
                || dataTypeKey.equals(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY)) {
            // Readings are recorded from the incoming frame before it replaces the stored frame of
            // the same kind.
            updateMeasurementDataWithAdData(data, dataTypeKey);
        }

        // Block-data frames are stored too, so isValteNor sees them. If a fragment's count is not
        // numeric, parseInt throws during reassembly and the frame never reaches this line.
        synchronized (mAdDataLock) {
            mAdData.put(dataTypeKey, data);
        }
    }

    /**
     * Builds a new partial record from the first fragment seen for a data id. The TreeMap keeps
     * fragments in the numeric order of their decimal index keys, and reassembly concatenates them
     * in that order.
     */
    private Map makePartialBlockDataWithAdData(Map data) {
        // Copies only the fields that describe the whole block. The fragment payload goes into the
        // ordered map below.
        Map result = new HashMap();
        result.put(BC_BLOCK_DATA_IDENTIFIER_KEY, data.get(BC_BLOCK_DATA_IDENTIFIER_KEY));
        result.put(BC_BLOCK_DATA_TYPE_KEY, data.get(BC_BLOCK_DATA_TYPE_KEY));
        result.put(BC_BLOCK_DATA_ENCODING_KEY, data.get(BC_BLOCK_DATA_ENCODING_KEY));
        result.put(BC_BLOCK_DATA_COUNT_KEY, data.get(BC_BLOCK_DATA_COUNT_KEY));

        // Shorter index strings sort first and equal lengths sort as text. Indexes "10", "2" and
        // "1" therefore order as 1, 2, 10, where plain text order would give 1, 10, 2. Both keys
        // must be non-null Strings, or the cast or length call throws.
        Map indexedBlockData = new TreeMap(new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                String s1 = (String) a;
                String s2 = (String) b;
                return s1.length() != s2.length() ? s1.length() - s2.length() : s1.compareTo(s2);
            }
        });
        // The first fragment's index maps to its payload. Later fragments with the same identifier
        // are added by reassembleBlockDataWithAdData.
        indexedBlockData.put(data.get(BC_BLOCK_DATA_INDEX_KEY), data.get(BC_BLOCK_DATA_KEY));

        result.put(BC_INDEXED_BLOCK_DATA_KEY, indexedBlockData);

        return result;
    }

    /**
     * Gathers the fragments of one block, keyed by index, and builds a reassembled record once the
     * count is met. Fragments of a block that is already the newest reassembled entry are ignored.
     */
    private void reassembleBlockDataWithAdData(Map data) {

        String index = (String) data.get(BC_BLOCK_DATA_INDEX_KEY);
        String count = (String) data.get(BC_BLOCK_DATA_COUNT_KEY);
        String identifier = (String) data.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
        String type = (String) data.get(BC_BLOCK_DATA_TYPE_KEY);
        String encoding = (String) data.get(BC_BLOCK_DATA_ENCODING_KEY);

        Map lastBlockData = null;

        // The list is read without mReassembledBlockDataLock.
        if (reassembledBlockData != null && reassembledBlockData.size() > 0) {
            lastBlockData = (Map) reassembledBlockData.get(reassembledBlockData.size() - 1);
        }

        // Only the newest reassembled block is checked. Fragments repeating an older completed
        // identifier start a fresh partial record and can complete the same block again.
        if (lastBlockData != null) {
            String lastIdentifier = (String) lastBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
            if (lastIdentifier != null && lastIdentifier.equals(identifier)) {
                // already reassembled
                return;
            }
        }

        BCLog.Log.d(TAG, "%d of %d block(s) for data id %s", index, count, identifier);

        // A fragment for the current identifier is merged, and any other identifier replaces the
        // partial record. If fragments of blocks A and B interleave, each switch drops the other
        // block's gathered fragments.
        if (partialBlockData != null) {
            String oldDataIdentifier = (String) partialBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
            if (oldDataIdentifier != null && oldDataIdentifier.equals(identifier)) {
                Map indexedBlockData = (Map) partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);

                if (indexedBlockData != null) {
                    // A repeated index overwrites its earlier payload without growing the map, so
                    // the count check below counts distinct indexes, not fragments received.
                    indexedBlockData.put(index, data.get(BC_BLOCK_DATA_KEY));
                }
            } else {
                // new data
                setPartialBlockData(makePartialBlockDataWithAdData(data));
            }
        } else {
            // new
            setPartialBlockData(makePartialBlockDataWithAdData(data));
        }


        // partialBlockData is non-null here, because every branch above either kept a matching
        // record or set a new one.
        Map indexedBlockData = (Map) partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);
        if (count != null && indexedBlockData != null) {
            // The count comes from the current fragment, not from the stored record. A non-numeric
            // count throws NumberFormatException out of setAdData.
            int c = Integer.parseInt(count);
            // For count "3" with indexes "2", "0" and "1" arriving in that order, the map reaches
            // three entries on the third fragment, and the block completes then.
            if (indexedBlockData.size() >= c) {
                StringBuilder builder = new StringBuilder();

                // The TreeMap yields payloads in comparator order, so the joined string follows
                // index order whatever the arrival order was.
                Iterator iter = indexedBlockData.values().iterator();
                while (iter.hasNext()) {
                    builder.append((String) iter.next());
                }

                BCLog.Log.d(TAG, "block data: %s, id: %s", builder.toString(), identifier);

                // This local shadows the field, which is why the append below goes through
                // this.reassembledBlockData.
                Map reassembledBlockData = new HashMap();
                reassembledBlockData.put(BC_BLOCK_DATA_KEY, builder.toString());
                reassembledBlockData.put(BC_BLOCK_DATA_IDENTIFIER_KEY, identifier);
                // Type and encoding are taken from the fragment that completed the block, not from
                // the first fragment.
                reassembledBlockData.put(BC_BLOCK_DATA_TYPE_KEY, type);
                reassembledBlockData.put(BC_BLOCK_DATA_ENCODING_KEY, encoding);
                // Completion time in epoch milliseconds, stored as a decimal string like the other
                // record values.
                reassembledBlockData.put(BC_BLOCK_DATA_REASSEMBLED_AT_KEY, String.valueOf(System.currentTimeMillis()));
                this.reassembledBlockData.add(reassembledBlockData);

                // Clearing the partial record lets the next identifier start fresh. Later
                // fragments of this identifier are caught by the newest-block check above.
                partialBlockData = null;
            }
        }
    }

    /**
     * Flag to indicate if measurements should be dispatched immediately.
     */
    private boolean measurementChanged() {
        synchronized (mMeasurementChangedLock) {
            return mMeasurementChanged;
        }
    }

    /**
     * Sets the flag to indicate that measurements should be dispatched immediately.
     */
    private void setMeasurementChanged(boolean measurementChanged) {
        // Written by every updateMeasurementWithData call and cleared after a notification is
        // sent.
        synchronized (mMeasurementChangedLock) {
            mMeasurementChanged = measurementChanged;
        }
    }

    /**
     * Update measurement data.
     */
    private void updateMeasurementDataWithAdData(Map data, String dataTypeKey) {

        // Check data type
        if (!dataTypeKey.equals(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY) && !dataTypeKey.equals(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY)) {
            // setAdData already routes only these two kinds here. This guard keeps other callers
            // within this class from recording readings from other frame kinds.
            return;
        }

        BCMeasurement measurement;
        // Collects every reading built from this frame, so the listener receives them together in
        // one notification.
        List<BCMeasurement> measurements = new ArrayList<>();

        if (dataTypeKey.equals(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY)) {

            // Telemetry frames always produce three readings: temperature, voltage and uptime. A
            // missing field becomes a null element in that reading's values.
            measurements.add(updateMeasurementWithData(
                    BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY,
                    new String[]{(String) data.get(BC_AD_DATA_TEMP_KEY)}));

            measurements.add(updateMeasurementWithData(
                    BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS,
                    new String[]{(String) data.get(BC_AD_DATA_BATTERY_VOLTAGE_KEY)}));

            String seconds = (String) data.get(BC_AD_DATA_UPTIME_IN_SECONDS_KEY);
            measurement = updateMeasurementWithData(
                    BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS,
                    new String[]{seconds});
            measurements.add(measurement);

        } else {

            // Measurement frames add a reading only for each presence key they contain, so a frame
            // with only the tilt presence key yields one reading.
            if (data.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_ANY_KEY)) {
                String ten_millth_degrees_c = (String) data.get(BC_AD_DATA_TEMPERATURE_ANY_KEY);
                measurement = updateMeasurementWithData(
                        BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY,
                        new String[]{ten_millth_degrees_c});
                measurements.add(measurement);
            }

            if (data.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE_KEY)) {
                String degrees_c = (String) data.get(BC_AD_DATA_TEMPERATURE_1_DEGREE_KEY);
                measurement = updateMeasurementWithData(
                        BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE,
                        new String[]{degrees_c});
                measurements.add(measurement);
            }

            if (data.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_ACCELEROMETER_KEY)) {
                // Carries six values in this order: accelerometer x, y and z, then tilt x, y and
                // z.
                measurement = updateMeasurementWithData(
                        BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_ACCELEROMETER,
                        new String[]{
                                (String) data.get(BC_AD_DATA_ACCELEROMETER_X_KEY),
                                (String) data.get(BC_AD_DATA_ACCELEROMETER_Y_KEY),
                                (String) data.get(BC_AD_DATA_ACCELEROMETER_Z_KEY),
                                (String) data.get(BC_AD_DATA_TILT_X_KEY),
                                (String) data.get(BC_AD_DATA_TILT_Y_KEY),
                                (String) data.get(BC_AD_DATA_TILT_Z_KEY)
                        });
                measurements.add(measurement);
            }

            if (data.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_TILT_KEY)) {
                // Carries two values: tilt, then angle.
                measurement = updateMeasurementWithData(
                        BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TILT,
                        new String[]{
                                (String) data.get(BC_AD_DATA_TILT_KEY),
                                (String) data.get(BC_AD_DATA_ANGLE_KEY)
                        });
                measurements.add(measurement);
            }

            if (data.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_VOLTAGE_KEY)) {
                measurement = updateMeasurementWithData(
                        BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS,
                        new String[]{
                                (String) data.get(BC_AD_DATA_VOLTAGE_IN_VOLTS_KEY)
                        });
                measurements.add(measurement);
            }

            if (data.containsKey(BC_AD_DATA_MEASUREMENT_TYPE_UPTIME_KEY)) {
                String seconds = (String) data.get(BC_AD_DATA_UPTIME_IN_SECONDS_KEY);
                measurement = updateMeasurementWithData(
                        BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS,
                        new String[]{seconds});
                measurements.add(measurement);
            }
        }

        // A measurement frame with no presence keys builds no readings and sends nothing.
        if (measurements.size() > 0) {
            // The flag holds the result of the last updateMeasurementWithData call, so whether
            // this frame notifies depends on the last reading processed. In a telemetry frame that
            // reading is uptime.
            if (measurementChanged()) {
                // The handler receives this beacon and all readings from the frame, including any
                // that matched their previous values.
                ServiceLocator.getInstance().getHandler().notifyBeaconListChanged((BCBeaconInternal) this, measurements);
                // Clearing after dispatch means the next frame must set the flag again before
                // another notification is sent.
                setMeasurementChanged(false);
            }
        }
    }

    /**
     * Builds a reading, pushes it onto the front of that type's history, and sets the changed flag
     * by comparing it with the previous reading. Stores the trimmed history and returns the new
     * reading.
     */
    private BCMeasurement updateMeasurementWithData(
            BCBeacon.BCMeasurementType type, String[] values) {

        BCMeasurement measurement = new BCMeasurement(type, values);

        // The list held in mMeasurements is changed in place before being stored again, and
        // getMeasurements has already returned by this point, so these changes happen outside
        // mMeasurementsLock.
        List measurements = (List) getMeasurements().get(type);
        if (measurements == null) {
            measurements = new ArrayList();
        }

        /**
         * Check if current reading contains new data
         */
        // Set history
        measurements.add(0, measurement);

        // Arrays.equals compares element by element and treats two nulls as equal. Values {"21.5"}
        // after {"21.5"} clear the flag, while {"21.6"} sets it.
        if (measurements.size() > 1) {
            setMeasurementChanged(
                    !Arrays.equals(((BCMeasurement) (measurements.get(0))).getValues(),
                            ((BCMeasurement) (measurements.get(1))).getValues()));

        } else if (measurements.size() == 1) {
            // The first reading of a type always counts as a change.
            setMeasurementChanged(true);
        }


        /**
         * Limit the number of stored measurements
         */
        // Check history count
        while (measurements.size() > BC_MEASUREMENT_CACHE_COUNT) {
            // Removing from the end drops the oldest entries. A list of 11 after the insert
            // shrinks back to 10.
            measurements.remove(measurements.size() - 1);
        }


        // Store history for this measurement type
        setMeasurementsByMeasurementType(type, measurements);

        return measurement;
    }

    /**
     * Returns the live map. The lock covers only reading the field, so iteration or changes by the
     * caller are not synchronized with setAdData.
     */
    public Map getAdData() {
        synchronized (mAdDataLock) {
            return mAdData;
        }
    }

    /**
     * Returns the stored frame map itself, not a copy. removeAllAdData empties that same map.
     */
    public Map getAdDataForAdDataTypeKey(String adDataTypeKey) {
        Map result;
        synchronized (mAdDataLock) {
            result = (Map) mAdData.get(adDataTypeKey);
        }
        return result;
    }

    public BCBeaconUpdates.BCBeaconAdType getAdDataTypeFromValteNorAdData() {
        BCBeaconUpdates.BCBeaconAdType type = BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        // Reads the type code from the newest ValteNor frame that carries it. A missing or
        // non-numeric code leaves the result as BC_BEACON_AD_TYPE_UNKNOWN.
        Integer result = getIntegerFromLatestValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TYPE_KEY);
        if (result != null) {
            type = BeaconUtils.adTypeFromCode(result.intValue());
        }
        return type;
    }

    public List getAvailableMeasurementTypes() {
        // A snapshot of the types recorded so far. Later readings of new types do not appear in
        // the returned list.
        return new ArrayList(mMeasurements.keySet());
    }

    public Integer getBatteryLevelFromBCAdData() {
        // Null when no ValteNor frame carries a numeric battery value.
        return getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BATTERY_LEVEL_KEY);
    }

    public BCBeaconLoudness getBeaconLoudness() {
        synchronized (mBeaconLoudnessLock) {
            return beaconLoudness;
        }
    }

    public String getBluetoothAddressFromValteNorAdData() {
        // Bluetooth address as stored in the newest ValteNor frame that has one.
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY);
    }

    /**
     * The error code is always -1. The description is also stored under the
     * "com.valtenor.BCBeacon+Updates" key of userInfo.
     */
    public BCError getErrorWithDescription(String description) {
        // The description is stored both as the message and in userInfo.
        Map userInfo = new HashMap();
        userInfo.put("com.valtenor.BCBeacon+Updates", description);
        return new BCError(-1, description, userInfo);
    }

    public String getFirmwareUIDFromValteNorAdData() {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_UID_KEY);
    }

    /**
     * The lookup uses the identifier frame key as the field key in the ValteNor frames.
     */
    public String getIdentifierData() {
        synchronized (mIdentifierDataLock) {
            // A blank cache is filled from ad data, and the result can still be null when no frame
            // carries the field.
            if (StringUtils.isBlank(mIdentifierData)) {    // If mIdentifierData is empty, set it with the value from ad data.
                mIdentifierData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY);
            } else {    // Otherwise replace it when the ad data holds a different non-empty value.
                String latestIdentifierData = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY);
                // Replacement needs a non-blank value that differs without regard to case. A
                // cached "ab12" stays when the frame holds "AB12", but becomes "cd34" when the
                // frame holds "cd34".
                if (!StringUtils.isBlank(latestIdentifierData) && !mIdentifierData.equalsIgnoreCase(latestIdentifierData)) {
                    mIdentifierData = latestIdentifierData;
                }
            }
            return mIdentifierData;
        }
    }

    /**
     * Writes the cache directly. The next getIdentifierData call can still replace the value from
     * ad data.
     */
    protected void setIdentifierData(String identifierData) {
        synchronized (mIdentifierDataLock) {
            this.mIdentifierData = identifierData;
        }
    }

    /**
     * Same newest-frame choice as the string lookup, then decimal parsing. Integer.valueOf throws
     * NumberFormatException for null as well as for non-numeric text, so both cases return null.
     */
    public Integer getIntegerFromLatestAdDataForKey(String key, List adDataTypeKeys) {
        String string = getStringFromLatestAdDataForKey(key, adDataTypeKeys);
        Integer result = null;

        try {
            result = Integer.valueOf(string);
        } catch (NumberFormatException e) {
            // missing or non-numeric value
        }

        return result;
    }

    /**
     * ValteNor variant. A missing field and an unparsable one both give null without logging.
     */
    public Integer getIntegerFromLatestValteNorAdDataForKey(String key) {
        String string = getStringFromLatestValteNorAdDataForKey(key);
        Integer result = null;

        try {
            result = Integer.valueOf(string);
        } catch (NumberFormatException e) {
            // missing or non-numeric value
        }

        return result;
    }

    /**
     * iBeacon variant. Unlike the other two integer lookups, this one logs an error when the field
     * is missing or not numeric.
     */
    public Integer getIntegerFromLatestIBeaconAdDataForKey(String key) {
        String string = getStringFromLatestIBeaconAdDataForKey(key);
        Integer result = null;

        try {
            result = Integer.valueOf(string);
        } catch (NumberFormatException e) {
            BCLog.Log.e(TAG, "position 2: %s", e);
        }

        return result;
    }

    public Date getLastDiscoveredAt() {
        synchronized (mLastDiscoveredAtLock) {
            return lastDiscoveredAt;
        }
    }

    public Integer getLastKnownBatteryLevel() {
        synchronized (mLastKnownBatteryLevelLock) {
            // Live ad data wins. The stored value is a fallback only when no ValteNor frame
            // carries a numeric battery level. Holds the battery lock while the lookup takes
            // mAdDataLock.
            Integer result = getBatteryLevelFromBCAdData();
            if (result == null) {
                result = lastKnownBatteryLevel;
            }
            return result;
        }
    }

    public Date getLastUpdatedAt() {
        Date result = null;
        try {
            // Considers every ValteNor frame whether or not it has other fields. The timestamp is
            // read as epoch milliseconds.
            long timestamp = getLatestTimestampFromAdData(mValteNorAdDataTypeKeys);
            // Long.MIN_VALUE is the no-timestamp sentinel. With frames stamped "1000" and "2500"
            // the result is Date(2500), and with no parsable stamps it is null.
            if (timestamp > Long.MIN_VALUE) {
                result = new Date(timestamp);
            }
        } catch (NumberFormatException e) {
            BCLog.Log.e(TAG, "position 2: %s", e);
        }

        return result;
    }

    public String getLatestFirmwareUID() {
        synchronized (mLatestFirmwareUIDLock) {
            return latestFirmwareUID;
        }
    }

    public String getLatestFirmwareVersion() {
        synchronized (mLatestFirmwareVersionLock) {
            return latestFirmwareVersion;
        }
    }

    /**
     * Returns the largest parsable timestamp among the listed frame kinds, or Long.MIN_VALUE if
     * none parse.
     */
    public long getLatestTimestampFromAdData(List dataTypeKeys) {
        long timestamp = Long.MIN_VALUE;

        synchronized (mAdDataLock) {
            Iterator iter = dataTypeKeys.iterator();
            while (iter.hasNext()) {
                String dataTypeKey = (String) iter.next();
                // getAdDataForAdDataTypeKey takes mAdDataLock again. Java monitors are reentrant,
                // so this nested acquire by the same thread does not block.
                Map data = getAdDataForAdDataTypeKey(dataTypeKey);

                if (data == null) {
                    continue;
                }

                long t = -1;
                String str = (String) data.get(BC_AD_DATA_TIMESTAMP_KEY);

                try {
                    // Long.valueOf throws NumberFormatException for null too. A frame without a
                    // timestamp is logged and skipped, and the loop continues.
                    t = Long.valueOf(str);
                    if (t > timestamp) {
                        timestamp = t;
                    }

                } catch (NumberFormatException e) {
                    BCLog.Log.e(TAG, "timestamp is not a long value.");
                }
            }
        }

        return timestamp;
    }

    public String getLocalName() {
        return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_LOCAL_NAME_KEY);
    }

    public Integer getMajor() {
        synchronized (mMajorLock) {
            return major;
        }
    }

    public Integer getMeasuredPowerAt1MeterFromAdData() {
        // Searches both ValteNor frames and the Apple iBeacon frame, so whichever carries the
        // value with the newer timestamp wins.
        return getIntegerFromLatestAdDataForKey(BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY, mAllAdDataTypeKeys);
    }

    /**
     * Returns the live map. Callers see later readings and any replacement done by setMeasurements
     * only if they call again.
     */
    public Map getMeasurements() {
        synchronized (mMeasurementsLock) {
            return mMeasurements;
        }
    }

    public List getMeasurementsOfType(BCBeacon.BCMeasurementType type) {
        // Reads without mMeasurementsLock and returns the stored history list itself, newest
        // first, or null for a type never recorded.
        return (List) mMeasurements.get(type);
    }

    public Integer getMinor() {
        synchronized (mMinorLock) {
            return minor;
        }
    }

    public String getModelNumber() {
        synchronized (mModelNumberLock) {
            return modelNumber;
        }
    }

    public Date getNeedsToRediscoverAt() {
        synchronized (mNeedsToRediscoverAtLock) {
            return needsToRediscoverAt;
        }
    }

    public Map getPartialBlockData() {
        synchronized (mPartialBlockDataLock) {
            return partialBlockData;
        }
    }

    public String getPendingVersion() {
        synchronized (mPendingVersionLock) {
            return pendingVersion;
        }
    }

    public String getPeripheralIdentifier() {
        synchronized (mPeripheralIdentifierLock) {
            return peripheralIdentifier;
        }
    }

    public Integer getPrivacyDuration() {
        synchronized (mPrivacyDurationLock) {
            return privacyDuration;
        }
    }

    public List getReassembledBlockData() {
        synchronized (mReassembledBlockDataLock) {
            return reassembledBlockData;
        }
    }

    public Date getSequenceNumberChangedAt() {
        synchronized (mSequenceNumberChangedAtLock) {
            return sequenceNumberChangedAt;
        }
    }

    /**
     * Only frames that contain the key are candidates, and among them the one with the largest
     * timestamp supplies the value.
     */
    public String getStringFromLatestAdDataForKey(String key, List adDataTypeKeys) {
        String result = null;
        long timestamp = Long.MIN_VALUE;

        Map latestData = null;

        synchronized (mAdDataLock) {
            Iterator iter = adDataTypeKeys.iterator();
            while (iter.hasNext()) {
                String dataTypeKey = (String) iter.next();

                Map data = getAdDataForAdDataTypeKey(dataTypeKey);

                // A frame that lacks the key is skipped even if it is the newest. The value can
                // therefore come from an older frame.
                if (data == null || !data.containsKey(key)) {
                    continue;
                }

                long t = -1;
                // A candidate whose timestamp is missing or unparsable is dropped, even if it is
                // the only frame that has the key.
                String str = (String) data.get(BC_AD_DATA_TIMESTAMP_KEY);
                try {
                    t = Long.valueOf(str);
                    // Strict greater-than keeps the earlier frame in list order on a tie. For
                    // iBeacon stamped 300 and secure stamped 300, the iBeacon frame's value is
                    // returned.
                    if (latestData == null || t > timestamp) {
                        timestamp = t;
                        latestData = data;
                    }

                } catch (NumberFormatException e) {
                    BCLog.Log.e(TAG, "timestamp is not a long value.");
                }
            }

            if (latestData != null) {
                // The key was present, but its value can still be null if the frame stores null
                // under it.
                result = (String) latestData.get(key);
            }
        }

        return result;
    }

    public String getStringFromLatestValteNorAdDataForKey(String key) {
        // Searches the six ValteNor frame kinds listed in mValteNorAdDataTypeKeys.
        return getStringFromLatestAdDataForKey(key, mValteNorAdDataTypeKeys);
    }

    public String getStringFromLatestIBeaconAdDataForKey(String key) {
        // Searches the ValteNor and Apple iBeacon frames.
        return getStringFromLatestAdDataForKey(key, mIBeaconAdDataTypeKeys);
    }

    public BCTargetSpeed getTargetSpeed() {
        synchronized (mTargetSpeedLock) {
            return targetSpeed;
        }
    }

    public boolean getUpgradableOTA() {
        synchronized (mUpgradableOTALock) {
            return upgradableOTA;
        }
    }

    public String getVersion() {
        synchronized (mVersionLock) {
            return version;
        }
    }

    public boolean hasDiscoveredEddystoneTelemetryFrame() {
        // True while a telemetry frame is stored. removeAllAdData or removing that kind makes it
        // false again.
        return (getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY) != null) ? true : false;
    }

    public boolean hasDiscoveredEddystoneUIDFrame() {
        return (getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY) != null) ? true : false;
    }

    public boolean hasDiscoveredEddystoneURLFrame() {
        return (getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY) != null) ? true : false;
    }

    /**
     * Any ValteNor frame, including block data, qualifies, but an Apple iBeacon frame alone does
     * not.
     */
    public boolean isValteNor() {
        // Block data is counted here even though the ValteNor lookups do not search it.
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY) != null ||
                        getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null ||
                        getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null ||
                        getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY) != null ||
                        getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY) != null ||
                        getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_MANAGEMENT_KEY) != null ||
                        getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;
    }

    /**
     * Only the ValteNor iBeacon and secure keys count, compared without regard to case. This is
     * narrower than mValteNorAdDataTypeKeys.
     */
    public boolean isValteNorAdDataTypeKey(String dataTypeKey) {
        // A null argument returns false, because equalsIgnoreCase accepts null.
        if (BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY.equalsIgnoreCase(dataTypeKey) || BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY.equalsIgnoreCase(dataTypeKey)) {
            return true;
        }
        return false;
    }

    public boolean isValteNorIBeacon() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;
    }

    public boolean isValteNorIdentifier() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY) != null;
    }

    public boolean isDiscovered() {
        // Depends only on firstDiscoveredAt, which needsToRediscoverPeripheral clears.
        return getFirstDiscoveredAt() != null;
    }

    public boolean isEddystone() {
        // Telemetry frames alone do not make this true. A UID or URL frame is required.
        return hasDiscoveredEddystoneUIDFrame() || hasDiscoveredEddystoneURLFrame();
    }

    public boolean isEddystoneUid() {
        return hasDiscoveredEddystoneUIDFrame();
    }

    public boolean isEddystoneUrl() {
        return hasDiscoveredEddystoneURLFrame();
    }

    public boolean isIBeacon() {
        // True for either iBeacon flavour. isValteNorIBeacon narrows this to the ValteNor one.
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY) != null ||
                        getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;
    }

    public boolean isNewBorn() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null;
    }

    public boolean isSecure() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null;
    }

    public Map lastReassembledBlockDataWithDataType(BCBeaconUpdates.BCBlockDataType blockDataType) {
        // Copying the list lets the scan run without holding the lock. A null reassembledBlockData
        // makes the ArrayList constructor throw NullPointerException.
        List array = new ArrayList(reassembledBlockData);
        // Scans from the newest entry back, so the most recently completed block of the type wins.
        Integer idx = array.size();

        while (--idx >= 0) {
            Map data = (Map) array.get(idx);
            String str = (String) data.get(BC_BLOCK_DATA_TYPE_KEY);
            // The stored type is a decimal string compared with the enum's value. With types "15",
            // "0" and "15", a request for BC_BLOCK_DATA_TEMP_IN_CELCIUS returns the third record.
            // A non-numeric type throws.
            if (str == null || Integer.parseInt(str) != blockDataType.getValue()) {
                continue;
            }
            return data;
        }

        return null;
    }

    public void needsToRediscoverPeripheral() {
        // These three writes go straight to the fields rather than through their setters and
        // locks.
        peripheralIdentifier = null;
        firstDiscoveredAt = null;
        lastDiscoveredAt = null;

        // Clearing the frames makes every is-frame check false until new frames arrive.
        removeAllAdData();

        // Stamps the request time, which canRediscover uses to hold off for one second.
        setNeedsToRediscoverAt(new Date());

        BCLog.Log.d(TAG, "Beacon.needsToRediscoverPeripheral()!");
    }

    public List reassembledBlockDataWithDataType(BCBeaconUpdates.BCBlockDataType blockDataType) {
        // Returns every block of the given type in completion order, oldest first, and an empty
        // list when none match.
        List result = new ArrayList();

        // Works on a copy, like lastReassembledBlockDataWithDataType, and needs a non-null list.
        List array = new ArrayList(reassembledBlockData);
        Iterator iter = array.iterator();
        while (iter.hasNext()) {
            Map data = (Map) iter.next();
            String str = (String) data.get(BC_BLOCK_DATA_TYPE_KEY);
            if (str == null || Integer.parseInt(str) != blockDataType.getValue()) {
                continue;
            }
            result.add(data);
        }

        return result;
    }

    /**
     * Removes one frame kind. An absent key changes nothing.
     */
    public void remoteAdDataForAdDataTypeKey(String dataTypeKey) {
        synchronized (mAdDataLock) {
            mAdData.remove(dataTypeKey);
        }
    }

    /**
     * Each frame map is emptied before the outer map is cleared, so any reference earlier returned
     * by getAdDataForAdDataTypeKey becomes empty too.
     */
    public void removeAllAdData() {
        synchronized (mAdDataLock) {
            Iterator iter = mAdData.values().iterator();

            while (iter.hasNext()) {
                Map map = (Map) iter.next();
                map.clear();
            }

            mAdData.clear();
        }
    }

    /*
    Drops the sequence number from the secure ad data.
     */
    public void removeSequenceNumberFromAdData() {
        synchronized (mAdDataLock) {
            // Only the secure frame is changed. Other frames that carry a sequence number keep it.
            Map data = (Map) mAdData.get(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY);
            if (data != null) {
                data.remove(BC_AD_DATA_SEQUENCE_NUMBER_KEY);
            }
        }
    }

    /**
     * Copies each frame map shallowly, so later changes to the source frames do not reach this
     * beacon. Kinds absent from adData keep their current frames.
     */
    public void copyAdData(Map adData) {
        synchronized (mAdDataLock) {
            Iterator iter = adData.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Each value must be a Map, or the cast throws. A null value makes the HashMap
                // constructor throw.
                Map copy = new HashMap((Map) entry.getValue());
                mAdData.put(entry.getKey(), copy);
            }
        }
    }

    public void downloadFutureSettings(String settingsVersion, String hexFile, Object callback) {
        // A null argument or a callback of any other type returns without a request and without
        // reporting an error.
        if (null == settingsVersion || null == hexFile || null == callback || callback instanceof OperationCallback == false) {
            return;
        }

        // Locale.US keeps the formatting fixed whatever the device locale.
        String endpoint = String.format(Locale.US, "beacons/%s/versions/latest/futuresettings", this.getBeaconID());
        Map params = new HashMap();
        // The settings version is sent under "firmwareVersion" and the hex file under "status".
        params.put("firmwareVersion", settingsVersion);
        params.put("status", hexFile);
        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS);
        operation.setParams(params);
        operation.setEndpoint(endpoint);
        operation.execute((OperationCallback) callback);
    }

    /**
     * A callback that is not an OperationCallback ends the call silently. Other arguments are not
     * checked.
     */
    public void downloadHEXVersion(String firmwareVersion, String status, Object callback) {
        if (callback instanceof OperationCallback == false) {
            return;
        }

        // status is URI-encoded because it ends up in the query string.
        String endpoint = String.format(Locale.US, "beacons/%s/firmware/%s/hex?status=%s", this.getBeaconID(), firmwareVersion, Uri.encode(status));
        BCGetHexFirmwareRequestOperation operation = new BCGetHexFirmwareRequestOperation();
        operation.setForceRefresh(true);
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE);
        operation.setEndpoint(endpoint);
        operation.execute((OperationCallback) callback);
    }

    public void downloadOTAFile(Double version, BCBeaconCallback callback) {
        // The callback is stored on the instance, so a later call replaces it for any request
        // still pending.
        mBeaconCallback = callback;

        // A missing or empty latest firmware version is reported as an error instead of building a request.
        String latest = getLatestFirmwareVersion();
        // The check reads through the locked getter, but the endpoint below reads modelNumber and
        // latestFirmwareVersion directly.
        if (latest != null && latest.length() > 0) {

            String endpoint = "beaconModels/" + modelNumber + "/firmware/" + latestFirmwareVersion;
            CacheRequestOperation operation = new CacheRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE);
            operation.setEndpoint(endpoint);
            // The result goes to the inherited mOperationCallback rather than to the callback
            // passed in.
            operation.execute(mOperationCallback);

        } else {
            // The error has code -1, set by getErrorWithDescription.
            mBeaconCallback.onDidFailWithError(getErrorWithDescription("Firmware version missing."));
        }
    }

    public void downloadOTAVersion(String firmwareVersion, String status, Object callback) {
        // A null status becomes empty, so the query ends in "status=".
        if (status == null) {
            status = "";
        }

        if (callback instanceof OperationCallback == false) {
            return;
        }

        String endpoint = String.format(Locale.US, "beacons/%s/firmware/%s/ota?status=%s", this.getBeaconID(), firmwareVersion, Uri.encode(status));
        BCGetHexFirmwareRequestOperation operation = new BCGetHexFirmwareRequestOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE);
        operation.setEndpoint(endpoint);
        operation.execute((OperationCallback) callback);
    }

    /**
     * Allows rediscovery when no request is pending, or once more than one second has passed since
     * the request.
     */
    public boolean canRediscover() {

        synchronized (mNeedsToRediscoverAtLock) {
            if (needsToRediscoverAt == null) {
                return true;

            } else {
                // milliseconds since rediscovery was requested
                long interval;
                // Milliseconds since needsToRediscoverAt. A request at time T gives false at T+500
                // and true at T+1500.
                interval = System.currentTimeMillis() - needsToRediscoverAt.getTime();

                if (interval > 1000L) {
                    // Clearing the stamp makes later calls return true right away until
                    // needsToRediscoverPeripheral runs again.
                    needsToRediscoverAt = null;
                    return true;
                }
            }
        }
        return false;
    }

    public Date getFirstDiscoveredAt() {
        synchronized (mFirstDiscoveredAtLock) {
            return firstDiscoveredAt;
        }
    }

    public void setFirstDiscoveredAt(Date firstDiscoveredAt) {
        synchronized (mFirstDiscoveredAtLock) {
            this.firstDiscoveredAt = firstDiscoveredAt;
        }
    }

    public void setMajor(Integer major) {
        synchronized (mMajorLock) {
            this.major = major;
        }
    }

    public void setMinor(Integer minor) {
        synchronized (mMinorLock) {
            this.minor = minor;
        }
    }

    public void setVersion(String version) {
        synchronized (mVersionLock) {
            this.version = version;
        }
    }

    public void setPendingVersion(String version) {
        synchronized (mPendingVersionLock) {
            this.pendingVersion = version;
        }
    }

    public void setUpgradableOTA(boolean upgradableOTA) {
        synchronized (mUpgradableOTALock) {
            this.upgradableOTA = upgradableOTA;
        }
    }

    public void setModelNumber(String modelNumber) {
        synchronized (mModelNumberLock) {
            this.modelNumber = modelNumber;
        }
    }

    public String getFirmwareVersion() {
        synchronized (mFirmwareVersionLock) {
            return firmwareVersion;
        }
    }

    public void setFirmwareVersion(String firmwareVersion) {
        synchronized (mFirmwareVersionLock) {
            this.firmwareVersion = firmwareVersion;
        }
    }

    public void setLatestFirmwareVersion(String latestVersion) {
        synchronized (mLatestFirmwareVersionLock) {
            this.latestFirmwareVersion = latestVersion;
        }
    }

    public String getFirmwareUID() {
        synchronized (mFirmwareUIDLock) {
            String returnFirmwareUID = firmwareUID;
            // A blank stored UID falls back to the newest ValteNor frame's firmware UID, which can
            // itself be null.
            if (StringUtils.isBlank(returnFirmwareUID)) {
                returnFirmwareUID = getFirmwareUIDFromValteNorAdData();
            }
            return returnFirmwareUID;
        }
    }

    public void setFirmwareUID(String firmwareUID) {
        synchronized (mFirmwareUIDLock) {
            this.firmwareUID = firmwareUID;
        }
    }

    public void setLatestFirmwareUID(String UID) {
        synchronized (mLatestFirmwareUIDLock) {
            this.latestFirmwareUID = UID;
        }
    }

    public void setPeripheralIdentifier(String peripheralIdentifier) {
        synchronized (mPeripheralIdentifierLock) {
            this.peripheralIdentifier = peripheralIdentifier;
        }
    }

    public void setPrivacyDuration(Integer privacyDuration) {
        synchronized (mPrivacyDurationLock) {
            this.privacyDuration = privacyDuration;
        }
    }

    public void setLastKnownBatteryLevel(Integer batteryLevel) {
        synchronized (mLastKnownBatteryLevelLock) {
            lastKnownBatteryLevel = batteryLevel;
        }
    }

    /**
     * Replaces the whole history map. Lists obtained earlier still refer to the old map's
     * contents.
     */
    protected void setMeasurements(Map measurements) {
        synchronized (mMeasurementsLock) {
            this.mMeasurements = measurements;
        }
    }

    /**
     * Put under mMeasurementsLock. updateMeasurementWithData calls this after trimming the list.
     */
    protected void setMeasurementsByMeasurementType(BCBeacon.BCMeasurementType measurementType, List measurements) {
        synchronized (mMeasurementsLock) {
            mMeasurements.put(measurementType, measurements);
        }
    }

    public void setNeedsToRediscoverAt(Date needsToRediscoverAt) {
        synchronized (mNeedsToRediscoverAtLock) {
            this.needsToRediscoverAt = needsToRediscoverAt;
        }
    }

    public void setLastDiscoveredAt(Date lastDiscoveredAt) {
        synchronized (mLastDiscoveredAtLock) {
            this.lastDiscoveredAt = lastDiscoveredAt;
        }
    }

    public void setSequenceNumberChangedAt(Date sequenceNumberChangedAt) {
        synchronized (mSequenceNumberChangedAtLock) {
            this.sequenceNumberChangedAt = sequenceNumberChangedAt;
        }
    }

    public void setPartialBlockData(Map partialBlockData) {
        synchronized (mPartialBlockDataLock) {
            this.partialBlockData = partialBlockData;
        }
    }

    public void setReassembledBlockData(List reassembledBlockData) {
        synchronized (mReassembledBlockDataLock) {
            this.reassembledBlockData = reassembledBlockData;
        }
    }

    public void setBeaconLoudness(BCBeaconLoudness loudness) {
        synchronized (mBeaconLoudnessLock) {
            this.beaconLoudness = loudness;
        }
    }

    public void setTargetSpeed(BCTargetSpeed targetSpeed) {
        synchronized (mTargetSpeedLock) {
            this.targetSpeed = targetSpeed;
        }
    }

    /**
     * This is true while a ValteNor measurement frame or an Eddystone telemetry frame is stored.
     */
    public boolean supportsMeasurement() {
        return getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_MEASUREMENT_KEY) != null ||
                getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY) != null;
    }

    /**
     * Each status has a display name and a numeric value from 0 to 2.
     */
    public enum BCAvailabilityStatus {
            BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),     // Unable to determine availability.
            BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),     // The beacon is not available for discovery.
            BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);        // The beacon is available for discovery.

            private String mDisplayName;
            private int mValue;

            BCAvailabilityStatus(String displayName, int value) {
                mDisplayName = displayName;
                mValue = value;
            }

            public String getDisplayName() {
                return mDisplayName;
            }

            public int getValue() {
                return mValue;
            }
        }

    /**
     * The values 0 to 9 are contiguous and follow declaration order. getAdDataTypeFromValteNorAdData
     * maps the parsed type integer onto this enum.
     */
    public enum BCBeaconAdType {
            /**
             * getAdDataTypeFromValteNorAdData falls back to BC_BEACON_AD_TYPE_UNKNOWN when no
             * ValteNor frame carries a numeric type code.
             */
            BC_BEACON_AD_TYPE_UNKNOWN("Unknown", 0),
            BC_BEACON_AD_TYPE_SPHYNX_1("Sphynx 1", 1),
            BC_BEACON_AD_TYPE_IBEACON_2("iBeacon 2", 2),
            BC_BEACON_AD_TYPE_IBEACON_3("iBeacon 3", 3),
            BC_BEACON_AD_TYPE_SECURE_1("Secure 1", 4),
            BC_BEACON_AD_TYPE_IBEACON_4("iBeacon 4", 5),
            BC_BEACON_AD_TYPE_SECURE_2("Secure 2", 6),
            BC_BEACON_AD_TYPE_DATA_1("Data 1", 7),
            BC_BEACON_AD_TYPE_DATA_2("Data 2", 8),
            BC_BEACON_AD_TYPE_ENCRYPED_STATUS("EncrpyedStatus", 9);

            private String mDisplayName;
            private int mValue;

            BCBeaconAdType(String displayName, int value) {
                mDisplayName = displayName;
                mValue = value;
            }

            public String getDisplayName() {
                return mDisplayName;
            }

            public int getValue() {
                return mValue;
            }
        }

    /**
     * It has a single constant, BC_BEACON_ENDPOINT_SERIAL, with value 0.
     */
    public enum BCBeaconEndpoint {
            BC_BEACON_ENDPOINT_SERIAL(0);

            private int mValue;

            BCBeaconEndpoint(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }

        /**
         * Plain constants without values. Code that needs a number uses ordinal.
         */
        public enum BCBeaconIdentifierType {
            UNKNONW,
            SERIAL_NUMBER,
            BLUETOOTH_ADDRESS,
            BEACON_ID,
            IBEACON_KEY,
            EDDYSTONE_UID
        }

    /**
     * Byte codes 0x00 to 0x06, each paired with a display name.
     */
    public enum BCBeaconSecurityType {
            NONE("BCBeaconSecurityTypeNone", (byte) 0x00),
            LEGACY_TWO_KEY("BCBeaconSecurityTypeLegacyTwoKey", (byte) 0x01),
            PASSCODE("BCBeaconSecurityTypePasscode", (byte) 0x02),
            TRIPLE_KEY("BCBeaconSecurityTypeTripleKey", (byte) 0x03),
            LEGACY("BCBeaconSecurityTypeLegacy", (byte) 0x04),
            TWO_KEY("BCBeaconSecurityTypeTwoKey", (byte) 0x05),
            ONE_KEY("BCBeaconSecurityTypeOneKey", (byte) 0x06);

            private String mDisplayName;
            private byte mValue;

            BCBeaconSecurityType(String displayName, byte value) {
                mDisplayName = displayName;
                mValue = value;
            }

            public String getDisplayName() {
                return mDisplayName;
            }

            public byte getValue() {
                return mValue;
            }
        }

    // Block Data
        public enum BCBlockDataEncoding {
            /**
             * Values 0 to 2. The reassembled record keeps the encoding string exactly as the
             * fragment gave it.
             */
            BC_BLOCK_DATA_ENCODING_NONE(0),     // No encoding
            BC_BLOCK_DATA_ENCODING_UTF8(1),     // Block data is UTF8 encoded.
            BC_BLOCK_DATA_ENCODING_JSON(2);     // Block data is JSON encoded and contains UTF8 characters.

            private int mValue;

            BCBlockDataEncoding(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }

    /**
     * The lookups compare these values with the parsed block type string, so a stored "15" matches
     * BC_BLOCK_DATA_TEMP_IN_CELCIUS.
     */
    public enum BCBlockDataType {
            BC_BLOCK_DATA_TYPE_CUSTOM(0),       // No particular meaning or this is a custom block.
            BC_BLOCK_DATA_TEMP_IN_CELCIUS(15);  // Block contains temperature value in one degree unit celcius.

            private int mValue;

            BCBlockDataType(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }

    /**
     * Each value is a distinct single bit, so flags combine with OR and are tested with AND.
     * SECURE_MODE combined with IBEACON_MODE gives 0x00000006.
     */
    public enum BCFeatureFlags {
            TRIPLE_KEY(0x00000001),
            SECURE_MODE(0x00000002),
            IBEACON_MODE(0x00000004),
            IBEACON_PLUS_SECURE_MODE(0x00000008),
            UID_MODE(0x00000010),
            URL_MODE(0x00000020),
            NEWBORN_MODE(0x00000040),
            TARGET_SPEED_CHANGEABLE(0x00000080),
            SETTINGS_UPDATE_BLE_FUTURE(0x00000100),
            STATUS_SUPPORTED(0x00000200),
            SETTINGS_UPDATE_BLE_LEGACY(0x00000400),
            SETTINGS_UPDATE_BLE_UNENCRYPTED(0x00000800),
            SETTINGS_UPDATE_BLE_AES128CMAC(0x00001000),
            FIRMWARE_UPDATE_BLE_LEGACY(0x00002000),
            FIRMWARE_UPDATE_BLE_UNENCRYPTED(0x00004000),
            FIRMWARE_UPDATE_BLE_AES128CMAC(0x00008000),
            BLE_REQUEST_SUPPORTED(0x00010000),
            IBEACON_PLUS_UID_MODE(0x00020000),
            TEMP(0x00040000),
            LOCAL_NAME_CHANGABLE(0x00080000),
            AD_SCHEMA(0x00100000),
            TWO_KEY(0x00200000),
            CHANNEL_MASK(0x00400000),
            EDDYSTONE_SERVICE(0x00800000),
            CONTENT_BYTES(0x01000000),
            ONE_KEY(0x02000000);

            private int mValue;

            BCFeatureFlags(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }
        }
}

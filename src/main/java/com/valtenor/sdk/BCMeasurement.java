/*
 * Holds one reading: a measurement type, the wall-clock time in milliseconds at which the object
 * was built, and the reading's values as strings. It can be written to and rebuilt from an Android
 * Parcel, and equality and hashing use all three fields. A static lookup turns an int code back
 * into a type by comparing it with each candidate's getValue().
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BCMeasurement implements Parcelable {
    /**
     * Tests the value against six types in turn and returns the first match, or null when none of
     * the six match.
     */
    public static BCBeacon.BCMeasurementType getMeasurementTypeByValue(int value) {
        BCBeacon.BCMeasurementType bcMeasurementType = null;
        if(value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY.getValue()) {
            bcMeasurementType = BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_ANY;
        } else if(value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE.getValue()) {
            bcMeasurementType = BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TEMPERATURE_1_DEGREE;
        } else if(value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_ACCELEROMETER.getValue()) {
            bcMeasurementType = BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_ACCELEROMETER;
        } else if(value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TILT.getValue()) {
            bcMeasurementType = BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_TILT;
        } else if(value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS.getValue()) {
            bcMeasurementType = BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_VOLTAGE_IN_VOLTS;
        } else if(value == BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS.getValue()) {
            bcMeasurementType = BCBeacon.BCMeasurementType.BC_MEASUREMENT_TYPE_UPTIME_IN_SECONDS;
        }
        return bcMeasurementType;
    }

    private static final String TAG = "BCMeasurement";

    private BCBeacon.BCMeasurementType mMeasurementType;
    private long mMeasuredAt;
    private String[] mValues;

    /**
     * Each field has its own lock, so a read waits only on the lock for that one field. The
     * constructors assign without locking.
     */
    private Object mMeasurementTypeLock = new Object();
    private Object mMeasuredAtLock = new Object();
    private Object mValuesLock= new Object();

    public static final Creator CREATOR = new Creator() {
        @Override
        public BCMeasurement createFromParcel(Parcel in) {
            return new BCMeasurement(in);
        }

        @Override
        public BCMeasurement[] newArray(int size) {
            return new BCMeasurement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here (type, time, values) must match the order the Parcel constructor
        // reads. The type goes in as a Serializable.
        dest.writeSerializable(this.mMeasurementType);
        dest.writeLong(this.mMeasuredAt);
        dest.writeStringArray(this.mValues);
    }

    protected BCMeasurement(Parcel source) {
        this.mMeasurementType = (BCBeacon.BCMeasurementType) source.readSerializable();
        this.mMeasuredAt = source.readLong();
        this.mValues = source.createStringArray();
    }

    public BCMeasurement(BCBeacon.BCMeasurementType measurementType, String[] values) {
        this.mMeasurementType = measurementType;
        // The time comes from the clock at construction. Two measurements with the same type and
        // values built a millisecond apart are therefore unequal.
        this.mMeasuredAt = System.currentTimeMillis();
        // Keeps the caller's array reference itself, so later changes to that array show through
        // getValues().
        this.mValues = values;
    }

    public long getMeasuredAt() {
        synchronized(mMeasuredAtLock) {
            return mMeasuredAt;
        }
    }

    public BCBeacon.BCMeasurementType getMeasurementType() {
        synchronized(mMeasurementTypeLock) {
            return mMeasurementType;
        }
    }

    public String[] getValues() {
        synchronized(mValuesLock) {
            // Returns the internal array, not a copy.
            return mValues;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + (mMeasurementType == null ? 0 : mMeasurementType.hashCode());
        // The cast keeps only the low 32 bits of the time. For example, 4294967301L contributes 5.
        result = prime * result + (int) mMeasuredAt;
        result = prime * result + Arrays.hashCode(mValues);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCMeasurement other = (BCMeasurement) obj;
        // Types are compared by identity with !=. Arrays.equals compares the arrays element by
        // element and treats two null arrays as equal.
        if (mMeasurementType != other.mMeasurementType)
            return false;
        if (mMeasuredAt != other.mMeasuredAt)
            return false;
        if(!Arrays.equals(mValues, other.mValues)) {
            return false;
        }
        return true;
    }
}

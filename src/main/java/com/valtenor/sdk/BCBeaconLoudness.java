package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A loudness setting of a beacon: the transmit level written to the beacon and the signal
 * strength it gives at one meter. Gson fills the fields from the server's JSON.
 */
public class BCBeaconLoudness implements Parcelable {

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCBeaconLoudness> CREATOR = new Parcelable.Creator<BCBeaconLoudness>() {
        @Override
        public BCBeaconLoudness createFromParcel(Parcel in) {
            return new BCBeaconLoudness(in);
        }

        @Override
        public BCBeaconLoudness[] newArray(int size) {
            return new BCBeaconLoudness[size];
        }
    };

    private int id;
    private String name;
    private int level;
    private int measuredPowerAt1Meter;

    public BCBeaconLoudness() {
    }

    /**
     * Read order must match writeToParcel: id, name, level, measuredPowerAt1Meter.
     */
    BCBeaconLoudness(Parcel in) {
        id = in.readInt();
        name = in.readString();
        level = in.readInt();
        measuredPowerAt1Meter = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public int getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(level);
        dest.writeInt(measuredPowerAt1Meter);
    }
}

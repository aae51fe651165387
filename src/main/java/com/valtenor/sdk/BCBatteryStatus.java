package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Battery state of a beacon as the API reports it. Gson fills id and name from the server's JSON.
 */
public class BCBatteryStatus implements Parcelable {

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCBatteryStatus> CREATOR = new Parcelable.Creator<BCBatteryStatus>() {
        @Override
        public BCBatteryStatus createFromParcel(Parcel in) {
            return new BCBatteryStatus(in);
        }

        @Override
        public BCBatteryStatus[] newArray(int size) {
            return new BCBatteryStatus[size];
        }
    };

    private int id;
    private String name;

    public BCBatteryStatus() {
    }

    /**
     * Reads id, then name, the order writeToParcel writes them.
     */
    BCBatteryStatus(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}

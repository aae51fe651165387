package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Severity of a team alert. Gson fills id and name from the server's JSON.
 */
public class BCAlertSeverity implements Parcelable {

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCAlertSeverity> CREATOR = new Parcelable.Creator<BCAlertSeverity>() {
        @Override
        public BCAlertSeverity createFromParcel(Parcel in) {
            return new BCAlertSeverity(in);
        }

        @Override
        public BCAlertSeverity[] newArray(int size) {
            return new BCAlertSeverity[size];
        }
    };

    private int id;
    private String name;

    public BCAlertSeverity() {
    }

    /**
     * Reads id, then name, the order writeToParcel writes them.
     */
    BCAlertSeverity(Parcel in) {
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

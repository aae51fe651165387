package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of a team alert. Gson fills id and name from the server's JSON.
 */
public class BCAlertType implements Parcelable {

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCAlertType> CREATOR = new Parcelable.Creator<BCAlertType>() {
        @Override
        public BCAlertType createFromParcel(Parcel in) {
            return new BCAlertType(in);
        }

        @Override
        public BCAlertType[] newArray(int size) {
            return new BCAlertType[size];
        }
    };

    private int id;
    private String name;

    public BCAlertType() {
    }

    /**
     * Reads id, then name, the order writeToParcel writes them.
     */
    BCAlertType(Parcel in) {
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

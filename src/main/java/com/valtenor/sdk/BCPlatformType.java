package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Platform an app is made for, one of the types the API lists under platformtypes. Gson fills id and name from the server's JSON.
 */
public class BCPlatformType implements Parcelable {

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCPlatformType> CREATOR = new Parcelable.Creator<BCPlatformType>() {
        @Override
        public BCPlatformType createFromParcel(Parcel in) {
            return new BCPlatformType(in);
        }

        @Override
        public BCPlatformType[] newArray(int size) {
            return new BCPlatformType[size];
        }
    };

    private int id;
    private String name;

    public BCPlatformType() {
    }

    /**
     * Reads id, then name, the order writeToParcel writes them.
     */
    BCPlatformType(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}

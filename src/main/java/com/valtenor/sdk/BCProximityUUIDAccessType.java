/*
 * A Parcelable holder for three strings (a name, a display name and an ID), with plain getters and
 * setters.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCProximityUUIDAccessType implements Parcelable {

    String name;
    String displayName;
    String id;


    /**
     * The fields are read in the order name, displayName, id. This must match writeToParcel, or
     * each value lands in the wrong field.
     */
    public BCProximityUUIDAccessType(Parcel parcel) {
        this.name = parcel.readString();
        this.displayName = parcel.readString();
        this.id = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeString(this.id);
    }

    /**
     * CREATOR rebuilds instances through the Parcel constructor. newArray only allocates an array
     * whose slots are all null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BCProximityUUIDAccessType createFromParcel(Parcel parcel) {
            return new BCProximityUUIDAccessType(parcel);
        }

        public BCProximityUUIDAccessType[] newArray(int size) {
            return new BCProximityUUIDAccessType[size];
        }
    };
}

/*
 * Holds a name, an id and a display name as strings, with getters and setters, and carries them
 * through a Parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNamespaceIDAccessType implements Parcelable {
    /**
     * The fields are package-private, so code in the same package can set them directly.
     */
    String name;
    String id;
    String displayName;

    /**
     * The only constructor reads from a Parcel. Its read order (name, displayName, id) must match
     * writeToParcel, and it differs from the order in which the fields are declared.
     */
    public BCNamespaceIDAccessType(Parcel source) {
        this.name = source.readString();
        this.displayName = source.readString();
        this.id = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeString(this.id);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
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

    /**
     * The Creator rebuilds instances through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public BCNamespaceIDAccessType createFromParcel(Parcel in) {
            return new BCNamespaceIDAccessType(in);
        }

        @Override
        public BCNamespaceIDAccessType[] newArray(int size) {
            return new BCNamespaceIDAccessType[size];
        }
    };
}

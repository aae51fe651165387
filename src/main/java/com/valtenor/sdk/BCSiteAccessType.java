package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who may see a site's beacons, one of the types the API lists under siteaccesstypes. Gson fills id and name from the server's JSON.
 */
public class BCSiteAccessType implements Parcelable {

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = new Parcelable.Creator<BCSiteAccessType>() {
        @Override
        public BCSiteAccessType createFromParcel(Parcel in) {
            return new BCSiteAccessType(in);
        }

        @Override
        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };

    private int id;
    private String name;

    public BCSiteAccessType() {
    }

    /**
     * Reads id, then name, the order writeToParcel writes them.
     */
    BCSiteAccessType(Parcel in) {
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

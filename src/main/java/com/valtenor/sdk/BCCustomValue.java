package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key and value pair with its own id, attached to a site, beacon or category. Gson fills id, key
 * and value from the server's JSON.
 */
public class BCCustomValue implements Parcelable {

    /**
     * Typed, so createTypedArray gives a BCCustomValue[] directly.
     */
    public static final Parcelable.Creator<BCCustomValue> CREATOR = new Parcelable.Creator<BCCustomValue>() {
        @Override
        public BCCustomValue createFromParcel(Parcel in) {
            return new BCCustomValue(in);
        }

        @Override
        public BCCustomValue[] newArray(int size) {
            return new BCCustomValue[size];
        }
    };

    private String id;
    private String key;
    private String value;

    public BCCustomValue() {
    }

    /**
     * Read order must match writeToParcel: id, key, value.
     */
    BCCustomValue(Parcel in) {
        id = in.readString();
        key = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCustomValueID() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setCustomValueID(String customValueID) {
        this.id = customValueID;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(value);
    }
}

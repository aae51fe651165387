/*
 * Parcelable.Creator for BCMap. createFromParcel builds a BCMap from the Parcel, and newArray
 * returns a BCMap array whose slots all start null.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class MapCreator implements Parcelable.Creator {

    public BCMap createMap(Parcel src) {
        return new BCMap(src);
    }

    public BCMap[] createMapArray(int size) {
        return new BCMap[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return this.createMap(in);
    }

    @Override
    public Object[] newArray(int size) {
        return this.createMapArray(size);
    }
}

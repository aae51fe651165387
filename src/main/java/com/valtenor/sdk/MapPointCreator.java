/*
 * Rebuilds BCMapPoint objects from a Parcel for Android's Parcelable machinery: the untyped
 * createFromParcel and newArray forward to typed helpers that build one point or an array of the
 * requested size.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for BCMapPoint; createFromParcel delegates to the package-private Parcel constructor.
 */
final class MapPointCreator implements Parcelable.Creator {

    public BCMapPoint createMapPoint(Parcel src) {
        return new BCMapPoint(src);
    }

    public BCMapPoint[] createMapPointArray(int size) {
        // Every slot starts out null.
        return new BCMapPoint[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return this.createMapPoint(in);
    }

    @Override
    public Object[] newArray(int size) {
        return this.createMapPointArray(size);
    }
}

/*
 * Builds BCBeaconRegion objects from a Parcel through its Parcel constructor, and creates typed
 * arrays for Android's Parcelable machinery.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class BCBeaconRegionCreator implements Parcelable.Creator<BCBeaconRegion> {
    public BCBeaconRegion createFromParcel(Parcel in) {
        return new BCBeaconRegion(in);
    }

    public BCBeaconRegion[] newArray(int size) {
        return new BCBeaconRegion[size];
    }
}

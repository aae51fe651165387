/*
 * Rebuilds BCPack objects from a Parcel through BCPack's parcel constructor and makes BCPack
 * arrays of the requested size.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class BCPackCreator implements Parcelable.Creator<BCPack> {
    @Override
    public BCPack createFromParcel(Parcel in) {
        return new BCPack(in);
    }
    
    @Override
    public BCPack[] newArray(int size) {
        return new BCPack[size];
    }
}

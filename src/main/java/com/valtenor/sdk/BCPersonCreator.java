/*
 * Rebuilds BCPerson objects from a Parcel through BCPerson's parcel constructor and makes BCPerson
 * arrays of the requested size.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class BCPersonCreator implements Parcelable.Creator<BCPerson> {
    @Override
    public BCPerson createFromParcel(Parcel in) {
        return new BCPerson(in);
    }

    @Override
    public BCPerson[] newArray(int size) {
        return new BCPerson[size];
    }
}

/*
 * Rebuilds BCPeriodicInsights from a Parcel through its parcel constructor, which reads fields in
 * writeToParcel's order, and makes arrays of the requested size.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class BCPeriodicInsightsCreator implements Parcelable.Creator<BCPeriodicInsights> {
    @Override
    public BCPeriodicInsights createFromParcel(Parcel in) {
        return new BCPeriodicInsights(in);
    }

    @Override
    public BCPeriodicInsights[] newArray(int size) {
        return new BCPeriodicInsights[size];
    }
}

/*
 * Rebuilds BCInsights objects from a Parcel. The untyped Parcelable.Creator methods delegate to
 * the typed ones, and newArray yields an array of nulls of the given size.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/* package */ final class InsightsCreator implements Parcelable.Creator {

    public BCInsights createInsights(Parcel in) {
        return new BCInsights(in);
    }

    public BCInsights[] createInsightsArray(int size) {
        return new BCInsights[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createInsights(in);
    }

    @Override
    public Object[] newArray(int size) {
        return createInsightsArray(size);
    }
}

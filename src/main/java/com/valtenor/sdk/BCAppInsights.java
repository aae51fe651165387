package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights for one app: the BCInsights data, with the request's end date, period and duration set by
 * the caller.
 */
public class BCAppInsights extends BCInsights {

    /**
     * Parcel unmarshalling looks up CREATOR on the concrete class, so this subclass declares its
     * own.
     */
    public static final Parcelable.Creator<BCAppInsights> CREATOR = new Parcelable.Creator<BCAppInsights>() {
        @Override
        public BCAppInsights createFromParcel(Parcel in) {
            return new BCAppInsights(in);
        }

        @Override
        public BCAppInsights[] newArray(int size) {
            return new BCAppInsights[size];
        }
    };

    public BCAppInsights() {
    }

    BCAppInsights(Parcel in) {
        super(in);
    }
}

package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights for one beacon: the BCInsights data, with the request's end date, period and duration set by
 * the caller.
 */
public class BCBeaconInsights extends BCInsights {

    /**
     * Parcel unmarshalling looks up CREATOR on the concrete class, so this subclass declares its
     * own.
     */
    public static final Parcelable.Creator<BCBeaconInsights> CREATOR = new Parcelable.Creator<BCBeaconInsights>() {
        @Override
        public BCBeaconInsights createFromParcel(Parcel in) {
            return new BCBeaconInsights(in);
        }

        @Override
        public BCBeaconInsights[] newArray(int size) {
            return new BCBeaconInsights[size];
        }
    };

    public BCBeaconInsights() {
    }

    BCBeaconInsights(Parcel in) {
        super(in);
    }
}

package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable creator for the {@link BCTargetSpeed} object, providing a method that instantiates a BCTargetSpeed object from a
 * group of serialized attributes, and an array of BCTargetSpeed objects.
 */
final class BCTargetSpeedCreator implements Parcelable.Creator {

    /**
     * Deserialize the target speed object.
     *
     * @param in the parceled serialized attributes
     * @return a BCTargetSpeed object with the provided attributes
     */
    public BCTargetSpeed createTargetSpeed(Parcel in) {
        return new BCTargetSpeed(in);
    }

    /**
     * An array of target speed objects.
     *
     * @param size the number of target speeds
     * @return an unpopulated array of BCTargetSpeed object
     */
    public BCTargetSpeed[] newTargetSpeedArray(int size) {
        return new BCTargetSpeed[size];
    }

    /**
     * The creator uses the raw Creator type, so these overrides return Object and delegate to the
     * typed helpers above.
     */
    @Override
    public Object createFromParcel(Parcel source) {
        return createTargetSpeed(source);
    }

    @Override
    public Object[] newArray(int size) {
        // The result is a BCTargetSpeed[], which Java array covariance lets pass as Object[].
        return newTargetSpeedArray(size);
    }
}

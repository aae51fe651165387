package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable creator for the site object, providing a method that instantiates a site from a
 * group of serialized attributes, and an array of sites.
 */
final class BCSiteInternalCreator implements Parcelable.Creator<BCSiteInternal> {

    /**
     * Deserialize a site object.
     *
     * @param in the parceled serialized attributes
     * @return a site instance with the provided attributes
     */
    @Override
    public BCSiteInternal createFromParcel(Parcel in) {
        // Delegates to the package-private constructor, which reads fields in the order
        // writeToParcel wrote them.
        return new BCSiteInternal(in);
    }

    /**
     * An array of site objects.
     *
     * @param size the number of sites
     * @return an unpopulated array of sites
     */
    @Override
    public BCSiteInternal[] newArray(int size) {
        return new BCSiteInternal[size];
    }
}

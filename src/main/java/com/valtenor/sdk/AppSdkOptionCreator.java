/*
 * Rebuilds BCAppSdkOption objects and arrays from parcels; the raw Parcelable.Creator methods
 * delegate to typed helpers.
 */
package com.valtenor.sdk;

import android.os.Parcel;

final class AppSdkOptionCreator
        implements android.os.Parcelable.Creator
{
    public BCAppSdkOption createOption(Parcel parcel)
    {
        return new BCAppSdkOption(parcel);
    }

    public BCAppSdkOption[] createOptionArray(int i)
    {
        // Every slot starts out null, so a length of 3 gives three nulls.
        return new BCAppSdkOption[i];
    }

    public Object createFromParcel(Parcel parcel)
    {
        return createOption(parcel);
    }

    public Object[] newArray(int i)
    {
        return createOptionArray(i);
    }
}

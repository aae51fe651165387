/*
 * Parcelable.Creator for BCAppInternal; its typed methods also fill the raw interface's
 * Object-returning ones through covariant return types.
 */
package com.valtenor.sdk;

import android.os.Parcel;

final class AppInternalCreator
        implements android.os.Parcelable.Creator
{
    public BCAppInternal createFromParcel(Parcel parcel)
    {
        return new BCAppInternal(parcel);
    }

    public BCAppInternal[] newArray(int i)
    {
        return new BCAppInternal[i];
    }
}

/*
 * Unpacks BCAlert objects and BCAlert arrays from parcels through the untyped Parcelable.Creator
 * interface.
 */
package com.valtenor.sdk;

import android.os.Parcel;

final class AlertCreator
        implements android.os.Parcelable.Creator
{
    public BCAlert createAlert(Parcel parcel)
    {
        return new BCAlert(parcel);
    }

    public BCAlert[] createAlertArray(int i)
    {
        return new BCAlert[i];
    }

    public Object createFromParcel(Parcel parcel)
    {
        // Delegates to createAlert, which hands the parcel to BCAlert's reading constructor.
        return createAlert(parcel);
    }

    public Object[] newArray(int i)
    {
        return createAlertArray(i);
    }
}

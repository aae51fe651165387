/*
 * Parcelable.Creator for BCTeammate. It rebuilds a BCTeammate from a parcel through its parcel
 * constructor and allocates BCTeammate arrays of the requested size for newArray.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class TeammateCreator
    implements Parcelable.Creator
{

    public BCTeammate createTeammate(Parcel parcel)
    {
        return new BCTeammate(parcel);
    }

    public BCTeammate[] newTeammateArray(int i)
    {
        return new BCTeammate[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return createTeammate(parcel);
    }

    @Override
    public Object[] newArray(int i)
    {
        return newTeammateArray(i);
    }

    TeammateCreator()
    {
    }
}

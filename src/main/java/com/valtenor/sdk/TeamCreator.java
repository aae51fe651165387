/*
 * Parcelable.Creator for BCTeam. createFromParcel builds a BCTeam from the parcel, and newArray
 * allocates a typed BCTeam array; the raw interface methods delegate to typed helpers.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class TeamCreator
    implements Parcelable.Creator
{

    public BCTeam createTeam(Parcel parcel)
    {
        return new BCTeam(parcel);
    }

    public BCTeam[] newTeamArray(int i)
    {
        return new BCTeam[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return createTeam(parcel);
    }

    @Override
    public Object[] newArray(int i)
    {
        return newTeamArray(i);
    }

    TeamCreator()
    {
    }
}

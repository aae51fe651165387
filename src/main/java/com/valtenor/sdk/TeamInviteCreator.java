/*
 * Parcelable.Creator for BCTeamInvite. createFromParcel and newArray forward to typed helpers that
 * construct a BCTeamInvite from the parcel or allocate a BCTeamInvite array.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class TeamInviteCreator
    implements Parcelable.Creator
{

    public BCTeamInvite createTeamInvite(Parcel parcel)
    {
        return new BCTeamInvite(parcel);
    }

    public BCTeamInvite[] newTeamInviteArray(int i)
    {
        // The array's slots start out null; the caller fills them.
        return new BCTeamInvite[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return createTeamInvite(parcel);
    }

    @Override
    public Object[] newArray(int i)
    {
        return newTeamInviteArray(i);
    }

    TeamInviteCreator()
    {
    }
}

package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator for BCTeamInsights. Unmarshalling goes through createTeamInsights, which
 * hands the parcel to the BCTeamInsights constructor, and newArray returns a BCTeamInsights array
 * of the requested size.
 */
final class TeamInsightsCreator
    implements Parcelable.Creator
{

    public BCTeamInsights createTeamInsights(Parcel parcel)
    {
        return new BCTeamInsights(parcel);
    }

    public BCTeamInsights[] newTeamInsightsArray(int i)
    {
        return new BCTeamInsights[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return createTeamInsights(parcel);
    }

    @Override
    public Object[] newArray(int i)
    {
        return newTeamInsightsArray(i);
    }

    TeamInsightsCreator()
    {
    }
}

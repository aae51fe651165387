/*
 * Adds a team id and name to BCInsights, and extends the parent's Parcel form by appending both
 * strings after the parent's data.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeamInsights extends BCInsights
{

    public BCTeamInsights()
    {
    }

    /**
     * Reads the parent's fields, then teamID and teamName.
     */
    BCTeamInsights(Parcel in)
    {
        super(in);
        this.teamID = in.readString();
        this.teamName = in.readString();
    }

    private String teamID;
    private String teamName;

    public String getTeamID() {
        return teamID;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writing the parent's data first keeps this layout aligned with the Parcel constructor;
        // swapping the two strings here would swap them on read.
        super.writeToParcel(out, flags);
        out.writeString(this.teamID);
        out.writeString(this.teamName);
    }

    public static final Parcelable.Creator CREATOR = new TeamInsightsCreator();

}

/*
 * Carries an invitation to a team as a team id and a team name, parceled as two strings in that
 * order. Equality and hashing depend only on the team id, so two invites to the same team with
 * different names are equal.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An invite to join a team
 */
public class BCTeamInvite  implements Parcelable {

    /**
     * Reads in the same order writeToParcel writes: the id, then the name.
     */
    BCTeamInvite(Parcel in) {
        this.mTeamID = in.readString();
        this.mTeamName = in.readString();
    }

    private String mTeamID;
    private String mTeamName;

    public String getTeamID() {
        return mTeamID;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public void setTeamID(String teamID) {
        this.mTeamID = teamID;
    }

    public void setTeamName(String teamName) {
        this.mTeamName = teamName;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 31; otherwise the result is 31 plus the id's hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTeamID == null) ? 0 : mTeamID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, and two invites with null ids count as equal.
        if (getClass() != obj.getClass())
            return false;
        BCTeamInvite other = (BCTeamInvite) obj;
        if (mTeamID == null) {
            if (other.mTeamID != null)
                return false;
        } else if (!mTeamID.equals(other.mTeamID))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.mTeamID);
        out.writeString(this.mTeamName);
    }

    public static final Parcelable.Creator CREATOR = new TeamInviteCreator();

}

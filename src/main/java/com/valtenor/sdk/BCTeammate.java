/*
 * Links a person, a team and a role under a teammate id, and moves them through a Parcel as three
 * nested Parcelables followed by the id string. The nested BCTeam is parceled in full, including
 * its cached teammates array, which itself holds BCTeammate objects. As a result, writing a
 * teammate can write further teammates inside its team. Equality and hashing use the id alone.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of the team.
 */
public class BCTeammate implements Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes. Each nested object is read with its class's
     * loader so readParcelable can resolve the type.
     */
    BCTeammate(Parcel in) {
        this.person = in.readParcelable(BCPerson.class.getClassLoader());
        this.team = in.readParcelable(BCTeam.class.getClassLoader());
        this.teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        this.id = in.readString();
    }

    private BCPerson person;
    private BCTeam team;
    private BCTeamRole teamRole;
    private String id;

    public BCPerson getPerson() {
        return person;
    }

    public BCTeam getTeam() {
        return team;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    /**
     * The id field is exposed under the name teammate id, and equals and hashCode use it alone.
     */
    public String getTeammateID() {
        return id;
    }

    public void setPerson(BCPerson person) {
        this.person = person;
    }

    public void setTeam(BCTeam team) {
        this.team = team;
    }

    public void setTeamRole(BCTeamRole teamRole) {
        this.teamRole = teamRole;
    }

    public void setTeammateID(String teammateID) {
        this.id = teammateID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id hashes to 31; otherwise the result is 31 plus the id's hash.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, and two teammates with null ids count as equal.
        if (getClass() != obj.getClass())
            return false;
        BCTeammate other = (BCTeammate) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.person, flags);
        out.writeParcelable(this.team, flags);
        out.writeParcelable(this.teamRole, flags);
        out.writeString(this.id);
    }

    public static final Parcelable.Creator CREATOR = new TeammateCreator();

}

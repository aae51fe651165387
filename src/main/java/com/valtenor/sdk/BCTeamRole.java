package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Role of a person in a team. Gson fills id and name from the server's JSON; roles are compared by
 * id.
 */
public class BCTeamRole implements Parcelable {

    private static final int BC_TEAM_ROLE_ID_OWNER = 1;
    private static final int BC_TEAM_ROLE_ID_CONSUMER = 2;

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BCTeamRole> CREATOR = new Parcelable.Creator<BCTeamRole>() {
        @Override
        public BCTeamRole createFromParcel(Parcel in) {
            return new BCTeamRole(in);
        }

        @Override
        public BCTeamRole[] newArray(int size) {
            return new BCTeamRole[size];
        }
    };

    private int id;
    private String name;

    public BCTeamRole() {
    }

    private BCTeamRole(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id, then name, the order writeToParcel writes them.
     */
    BCTeamRole(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    /**
     * The role of someone who may only use a team's beacons.
     */
    public static BCTeamRole getTeamRoleForConsumer() {
        return new BCTeamRole(BC_TEAM_ROLE_ID_CONSUMER, "Consumer");
    }

    public static BCTeamRole getTeamRoleForOwner() {
        return new BCTeamRole(BC_TEAM_ROLE_ID_OWNER, "Owner");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTeamRoleID() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}

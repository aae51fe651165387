/*
 * A Parcelable value that pairs a numeric network access role id with a display name. setId keeps
 * the two in step: the three known ids get fixed names, and every other id becomes 0 and
 * "Unknown". The no-argument constructor leaves the name null and the id 0 until setId is called.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

public class BCNetworkAccessRole implements Parcelable {

    /**
     * Android's Parcel machinery uses this to rebuild roles through the Parcel constructor, and to
     * allocate typed arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public BCNetworkAccessRole createFromParcel(Parcel in) {
            return new BCNetworkAccessRole(in);
        }

        public BCNetworkAccessRole[] newArray(int size) {
            return new BCNetworkAccessRole[size];
        }
    };
    public static final int BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER = 1;
    public static final int BC_NETWORK_ACCESS_ROLE_BEACON_RANGER = 2;
    public static final int BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER = 3;
    private String name;
    private int id;

    public BCNetworkAccessRole() {
    }

    /**
     * Reads the name before the id, the same order writeToParcel writes them; changing the order
     * on only one side would misread the parcel.
     */
    BCNetworkAccessRole(Parcel in) {
        this.name = in.readString();
        this.id = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.id);
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    /**
     * For example, setId(2) stores id 2 and the name "Ranger", while setId(7) stores id 0 and the
     * name "Unknown".
     */
    public void setId(int id) {
        switch (id) {
            case BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER:
                this.id = BC_NETWORK_ACCESS_ROLE_VISIT_TRACKER;
                this.name = "VisitTracker";
                break;
            case BC_NETWORK_ACCESS_ROLE_BEACON_RANGER:
                this.id = BC_NETWORK_ACCESS_ROLE_BEACON_RANGER;
                this.name = "Ranger";
                break;
            case BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER:
                this.id = BC_NETWORK_ACCESS_ROLE_SETTINGS_UPDATER;
                this.name = "SettingsUpdater";
                break;
            default:
                this.id = 0;
                this.name = "Unknown";
        }

    }
}

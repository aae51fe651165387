/*
 * Describes an ownership kind as an int code with a matching display name. setId keeps the two in
 * step, and the Parcel code writes the name and then the id.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCNetworkAccessOwnerShip implements Parcelable{
    /**
     * These are the four known codes, 0 to 3. Every code other than 1, 2 or 3 is treated as 0.
     */
    public static final int BC_NETWORK_OWNERSHIP_UNKNOWN = 0;
    public static final int BC_NETWORK_OWNERSHIP_OWNED = 1;
    public static final int BC_NETWORK_OWNERSHIP_SHARED = 2;
    public static final int BC_NETWORK_OWNERSHIP_PUBLIC = 3;

    private int id;
    private String name;

    /**
     * The id starts at 0 and the name at null until setId or the Parcel constructor sets them.
     */
    public BCNetworkAccessOwnerShip() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the id, which is the same order the Parcel constructor reads
        // them.
        dest.writeString(this.name);
        dest.writeInt(this.id);
    }

    BCNetworkAccessOwnerShip(Parcel source) {
        this.name = source.readString();
        this.id = source.readInt();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public BCNetworkAccessOwnerShip createFromParcel(Parcel in) {
            return new BCNetworkAccessOwnerShip(in);
        }

        @Override
        public BCNetworkAccessOwnerShip[] newArray(int size) {
            return new BCNetworkAccessOwnerShip[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Codes 1, 2 and 3 store the code with its name. Any other value, such as 0, 7 or -1, stores 0
     * with the name "Unknown". For example, setId(7) leaves id 0 and name "Unknown".
     */
    public void setId(int id) {
        switch(id){
            case BC_NETWORK_OWNERSHIP_OWNED: {
                this.id = id;
                this.name = "Owned";
                break;
            }
            case BC_NETWORK_OWNERSHIP_SHARED: {
                this.id = id;
                this.name = "Shared";
                break;
            }

            case BC_NETWORK_OWNERSHIP_PUBLIC: {
                this.id = id;
                this.name = "Public";
                break;
            }

            default: {
                this.id = BC_NETWORK_OWNERSHIP_UNKNOWN;
                this.name = "Unknown";
                break;
            }
        }
    }
}

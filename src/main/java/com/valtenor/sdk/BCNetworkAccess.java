/*
 * Describes network access: an ownership kind, the permitted roles, an optional begin and end
 * date, and a revalidation interval in seconds. The Parcel constructor and writeToParcel share one
 * field order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCNetworkAccess implements Parcelable {
    public BCNetworkAccess() {}

    private BCNetworkAccessOwnerShip ownership;
    private BCNetworkAccessRole[] permittedRoles;
    private Date beginsAtUtc;
    private Date endsAtUtc;
    /**
     * This field is neither written nor read by the Parcel code, so a rebuilt copy holds 0. No
     * setter for it exists in this class.
     */
    private int maxSecondsBeforeRevalidation;

    public static final Creator CREATOR = new Creator() {
        @Override
        public BCNetworkAccess createFromParcel(Parcel in) {
            return new BCNetworkAccess(in);
        }

        @Override
        public BCNetworkAccess[] newArray(int size) {
            return new BCNetworkAccess[size];
        }
    };

    BCNetworkAccess(Parcel source) {
        // Reads ownership, roles, begin and end in the same order writeToParcel writes them.
        this.ownership = source.readParcelable(BCNetworkAccessOwnerShip.class.getClassLoader());
        this.permittedRoles = (BCNetworkAccessRole[]) source.createTypedArray(BCNetworkAccessRole.CREATOR);

        // Each date travels as a nullable Long in milliseconds. A date written as null reads back
        // as null, and the Date field stays null.
        Long tempBeginsAt = (Long) source.readValue(Long.class.getClassLoader());
        if(tempBeginsAt != null) {
            this.beginsAtUtc = new Date(tempBeginsAt);
        }

        Long tempEndsAt = (Long) source.readValue(Long.class.getClassLoader());
        if(tempEndsAt != null) {
            this.endsAtUtc = new Date(tempEndsAt);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records the object's class, and the matching readParcelable uses
        // the class loader to find that class again.
        dest.writeParcelable(ownership, flags);
        dest.writeTypedArray(this.permittedRoles, flags);

        // getTime() gives milliseconds since the epoch. A missing date is written as a null value,
        // so the reader can tell it apart.
        dest.writeValue(beginsAtUtc == null ? null : beginsAtUtc.getTime());
        dest.writeValue(endsAtUtc == null ? null : endsAtUtc.getTime());
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this object.
     */
    public Date getBeginsAt() {
        return beginsAtUtc;
    }

    public Date getEndsAt() {
        return endsAtUtc;
    }

    public int getMaxSecondsBeforeRevalidation() {
        return maxSecondsBeforeRevalidation;
    }

    public BCNetworkAccessOwnerShip getOwnerShip() {
        return ownership;
    }

    public BCNetworkAccessRole[] getPermittedRoles() {
        return permittedRoles;
    }

    public void setBeginsAt(Date beginsAt) {
        this.beginsAtUtc = beginsAt;
    }

    public void setEndsAt(Date endsAt) {
        this.endsAtUtc = endsAt;
    }

    public void setOwnership(BCNetworkAccessOwnerShip ownership) {
        this.ownership = ownership;
    }

    public void setPermittedRoles(BCNetworkAccessRole[] permittedRoles) {
        this.permittedRoles = permittedRoles;
    }
}

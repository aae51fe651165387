/*
 * Parcelable value holding a postal address and its coordinates. The Parcel constructor reads
 * fields in the exact order writeToParcel writes them, and the CREATOR field is what Android uses
 * to rebuild instances. Equality and hashing depend only on the ID.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class BCAddress implements Parcelable {
    public static final Creator CREATOR = new AddressCreator();
    private String id;
    private String streetLine1;
    private String streetLine2;
    private String cityName;
    private String stateAbbrev;
    private String postalCode;
    private String countryName;
    private double latitude;
    private double longitude;
    private boolean useLatLong;

    public BCAddress() {
    }

    /**
     * The order has to mirror writeToParcel: seven strings, then latitude and longitude, then one
     * byte for the flag. Any change to one side has to be made on the other.
     */
    BCAddress(Parcel parcel) {
        this.id = parcel.readString();
        this.streetLine1 = parcel.readString();
        this.streetLine2 = parcel.readString();
        this.cityName = parcel.readString();
        this.stateAbbrev = parcel.readString();
        this.postalCode = parcel.readString();
        this.countryName = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        // The flag travels as a byte, and any nonzero value reads back as true.
        this.useLatLong = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the ID is compared, and classes have to match exactly. Two addresses with null IDs are
     * equal even if their streets differ.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o == null) {
            return false;
        } else if(this.getClass() != o.getClass()) {
            return false;
        } else {
            BCAddress other = (BCAddress)o;
            if(this.id == null) {
                if(other.id != null) {
                    return false;
                }
            } else if(!this.id.equals(other.id)) {
                return false;
            }

            return true;
        }
    }

    public String getAddressID() {
        return this.id;
    }

    public String getCityName() {
        return this.cityName;
    }

    public String getCountryName() {
        return this.countryName;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public Location getLocation() {
        // Returns null only for a NaN coordinate. A fresh address has 0.0 for both, so it yields a
        // Location at 0,0, and useLatLong is not consulted.
        if(!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)) {
            Location location = new Location("network");
            location.setLatitude(this.latitude);
            location.setLongitude(this.longitude);
            return location;
        } else {
            return null;
        }
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public String getStateAbbrev() {
        return this.stateAbbrev;
    }

    public String getStreetLine1() {
        return this.streetLine1;
    }

    public String getStreetLine2() {
        return this.streetLine2;
    }

    public boolean getUseLatLong() {
        return this.useLatLong;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null ID hashes to 31, and otherwise the result is 31 plus the
        // ID's hash.
        return 31 + (this.id == null?0:this.id.hashCode());
    }

    public void setAddressID(String id) {
        this.id = id;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setStateAbbrev(String stateAbbrev) {
        this.stateAbbrev = stateAbbrev;
    }

    public void setStreetLine1(String streetLine1) {
        this.streetLine1 = streetLine1;
    }

    public void setStreetLine2(String streetLine2) {
        this.streetLine2 = streetLine2;
    }

    public void setUseLatLong(boolean useLatLong) {
        this.useLatLong = useLatLong;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.streetLine1);
        parcel.writeString(this.streetLine2);
        parcel.writeString(this.cityName);
        parcel.writeString(this.stateAbbrev);
        parcel.writeString(this.postalCode);
        parcel.writeString(this.countryName);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        // Writes the flag as 1 or 0 for the constructor's nonzero check.
        parcel.writeByte((byte)(this.useLatLong?1:0));
    }
}

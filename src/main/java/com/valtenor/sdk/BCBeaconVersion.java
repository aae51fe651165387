/*
 * Holds one beacon's configuration record as a mutable bean: identifiers, signal settings,
 * firmware, region, mode, Eddystone settings, and creation and confirmation times. Android can
 * move it between components through a Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order, because the Parcel carries no field names. Adding,
 * removing or reordering a field means changing both methods together. Reading from a Parcel also
 * upper-cases the proximity UUID, so a restored copy can differ in case from the object that was
 * written.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

public class BCBeaconVersion implements Parcelable {

    private String beaconID;
    /**
     * Boxed Integers here and below let an unset value be held as null, and writeValue keeps that
     * null across a Parcel round trip.
     */
    private Integer version;
    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private BCBeaconLoudness beaconLoudness;
    private BCTargetSpeed targetSpeed;
    private Integer measuredPowerAt1Meter;
    private String firmwareVersion;
    private BCBeaconRegion beaconRegion;
    private BCBeaconMode beaconMode;
    private BCEddystone eddystone;
    /**
     * Dates cross the Parcel as epoch milliseconds (a Long) or as null, never as Date objects.
     */
    private Date createdAt;
    private Date confirmedAt;
    private Integer privacyDuration;

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public BCBeaconLoudness getBeaconLoudness() {
        return beaconLoudness;
    }

    public void setBeaconLoudness(BCBeaconLoudness beaconLoudness) {
        this.beaconLoudness = beaconLoudness;
    }

    public BCTargetSpeed getTargetSpeed() {
        return targetSpeed;
    }

    public void setTargetSpeed(BCTargetSpeed targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    public Integer getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void serMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter) {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public BCBeaconRegion getBeaconRegion() {
        return beaconRegion;
    }

    public void setBeaconRegion(BCBeaconRegion beaconRegion) {
        this.beaconRegion = beaconRegion;
    }

    public BCBeaconMode getBeaconMode() {
        return beaconMode;
    }

    public void setBeaconMode(BCBeaconMode beaconMode) {
        this.beaconMode = beaconMode;
    }

    public BCEddystone getEddystone() {
        return eddystone;
    }

    public void setEddystone(BCEddystone eddystone) {
        this.eddystone = eddystone;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getConfirmedAt() {
        return confirmedAt;
    }

    public void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    public Integer getPrivacyDuration() {
        return privacyDuration;
    }

    public void setPrivacyDuration(Integer privacyDuration) {
        this.privacyDuration = privacyDuration;
    }

    /**
     * Upper-cases the UUID in place using Locale.US, so the result does not depend on the device's
     * default locale (for example Turkish dotted and dotless i). A null UUID stays null, and
     * calling this twice changes nothing further.
     */
    public void setProximityUUIDUpperCase() {
        if (proximityUUID != null) {
            proximityUUID = proximityUUID.toUpperCase(Locale.US);
        }
    }


    //////////////////////////////////////////////////////////////////
    /*
     * Implements Parcelable
     */
    //////////////////////////////////////////////////////////////////

    BCBeaconVersion(Parcel in) {
        // Package-private constructor used by CREATOR. Each read must match the write at the same
        // position in writeToParcel, or every later field is decoded from the wrong bytes.
        beaconID = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        proximityUUID = in.readString();
        // Runs right after the UUID is read, so every restored instance holds an upper-case UUID;
        // for example "ab-cd" becomes "AB-CD".
        setProximityUUIDUpperCase();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
        targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
        measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
        firmwareVersion = in.readString();
        beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
        beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
        eddystone = in.readParcelable(BCEddystone.class.getClassLoader());

        // A null Long means the date was null when written; otherwise the milliseconds become a
        // Date again, so 0 becomes the epoch instant.
        Long _createdAt_millis = (Long)in.readValue(Long.class.getClassLoader());
        if (_createdAt_millis != null) {
            createdAt = new Date(_createdAt_millis);
        }

        Long _confirmedAt_millis = (Long)in.readValue(Long.class.getClassLoader());
        if (_confirmedAt_millis != null) {
            confirmedAt = new Date(_confirmedAt_millis);
        }

        privacyDuration = (Integer) in.readValue(Integer.class.getClassLoader());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconID);
        dest.writeValue(version);
        dest.writeString(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeParcelable(beaconLoudness, flags);
        dest.writeParcelable(targetSpeed, flags);
        dest.writeValue(measuredPowerAt1Meter);
        dest.writeString(firmwareVersion);
        dest.writeParcelable(beaconRegion, flags);
        dest.writeParcelable(beaconMode, flags);
        dest.writeParcelable(eddystone, flags);
        // The Date's getTime() value, or null, is boxed and written, so the reader can tell an
        // absent date from a set one.
        dest.writeValue(createdAt == null ? null : createdAt.getTime());
        dest.writeValue(confirmedAt == null ? null : confirmedAt.getTime());
        dest.writeValue(privacyDuration);

    }

    /**
     * Returns 0 because the object writes no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild single instances and
     * arrays from a Parcel.
     */
    @SuppressWarnings("rawtypes")
    public static final Creator CREATOR = new Creator() {
        public BCBeaconVersion createFromParcel(Parcel in) {
            return new BCBeaconVersion(in);
        }

        public BCBeaconVersion[] newArray(int size) {
            return new BCBeaconVersion[size];
        }

    };
}

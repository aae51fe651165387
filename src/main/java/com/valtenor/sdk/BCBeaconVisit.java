/*
 * Records one visit to a beacon. It covers the beacon's identity (UUID, major, minor, Bluetooth
 * address, serial, firmware) and the device, user, session, site and coordinates involved. It also
 * holds begin and end times with the RSSI at each, the closest moment, CProx entry and exit, last
 * ranging and posting times, and background flags. The bean moves between Android components as a
 * Parcelable, with the same fixed field order in writeToParcel and the Parcel constructor. The
 * CProx is stored as an integer ID and exposed both raw and as a BCBeacon.BCProximity. Equality
 * and hash code depend only on beaconVisitID.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCBeaconVisit implements Parcelable {

    private String beaconVisitID;
    private String SDKVersion;
    private String firmwareUID;
    private String proximityUUID;
    private String bluetoothAddress;
    private Integer major;
    private Integer minor;
    private String version;
    private String serialNumber;
    private String siteID;
    private String deviceUUID;
    private String appUserIdentifier;
    private String sessionUUID;
    private Date beganAt;
    private Integer rssiWhenVisitBegan;
    private Date endedAt;
    private Integer rssiWhenVisitEnded;
    private Integer batteryLevel;
    /**
     * Primitive doubles default to 0.0, so an unset position reads as 0,0 rather than null.
     */
    private double latitude;
    private double longitude;
    private Date deviceWasClosestAt;
    /**
     * Boxed so a missing value can be null; writeValue keeps that null through the Parcel.
     */
    private Double cDist;
    private Integer rssiWhenDeviceWasClosest;
    private Date enteredCProxAt;
    private Integer rssiWhenCProxEntered;
    private Date exitedCProxAt;
    private Integer rssiWhenCProxExited;
    /**
     * Holds the getValue() of a BCBeacon.BCProximity constant; getCProx turns it back into a
     * constant.
     */
    private Integer cProxID;
    private Date lastRangedAt;
    private Date lastPostedAt;
    /**
     * Primitive flags default to false and cross the Parcel as 1 or 0.
     */
    private boolean beganInBackground;
    private boolean endedInBackground;
    private Integer beaconModeID;
    private boolean currentlyVisiting;

    /**
     * Leaves every reference field null and every primitive at its default, 0.0 or false.
     */
    public BCBeaconVisit() {}

    public String getBeaconVisitID() {
        return beaconVisitID;
    }

    public void setBeaconVisitID(String beaconVisitID) {
        this.beaconVisitID = beaconVisitID;
    }

    public String getSDKVersion() {
        return SDKVersion;
    }

    public void setSDKVersion(String sDKVersion) {
        SDKVersion = sDKVersion;
    }

    public String getFirmwareUID() {
        return firmwareUID;
    }

    public void setFirmwareUID(String firmwareUID) {
        this.firmwareUID = firmwareUID;
    }

    /**
     * Despite the String suffix, these accessors read and write the same proximityUUID field that
     * the Parcel carries.
     */
    public String getProximityUUIDString() {
        return proximityUUID;
    }

    public void setProximityUUIDString(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getAppUserIdentifier() {
        return appUserIdentifier;
    }

    public void setAppUserIdentifier(String appUserIdentifier) {
        this.appUserIdentifier = appUserIdentifier;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    public Date getBeganAt() {
        return beganAt;
    }

    public void setBeganAt(Date beganAt) {
        this.beganAt = beganAt;
    }

    public Integer getRSSIWhenVisitBegan() {
        return rssiWhenVisitBegan;
    }

    public void setRSSIWhenVisitBegan(Integer rssiWhenVisitBegan) {
        this.rssiWhenVisitBegan = rssiWhenVisitBegan;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    public Integer getRSSIWhenVisitEnded() {
        return rssiWhenVisitEnded;
    }

    public void setRSSIWhenVisitEnded(Integer rssiWhenVisitEnded) {
        this.rssiWhenVisitEnded = rssiWhenVisitEnded;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getDeviceWasClosestAt() {
        return deviceWasClosestAt;
    }

    public void setDeviceWasClosestAt(Date deviceWasClosestAt) {
        this.deviceWasClosestAt = deviceWasClosestAt;
    }

    public Double getCDist() {
        return cDist;
    }

    public void setCDist(Double cDist) {
        this.cDist = cDist;
    }

    public Integer getRSSIWhenDeviceWasClosest() {
        return rssiWhenDeviceWasClosest;
    }

    public void setRSSIWhenDeviceWasClosest(Integer rssiWhenDeviceWasClosest) {
        this.rssiWhenDeviceWasClosest = rssiWhenDeviceWasClosest;
    }

    public Date getEnteredCProxAt() {
        return enteredCProxAt;
    }

    public void setEnteredCProxAt(Date enteredCProxAt) {
        this.enteredCProxAt = enteredCProxAt;
    }

    public Integer getRSSIWhenCProxEntered() {
        return rssiWhenCProxEntered;
    }

    public void setRSSIWhenCProxEntered(Integer rssiWhenCProxEntered) {
        this.rssiWhenCProxEntered = rssiWhenCProxEntered;
    }

    public Date getExitedCProxAt() {
        return exitedCProxAt;
    }

    public void setExitedCProxAt(Date exitedCProxAt) {
        this.exitedCProxAt = exitedCProxAt;
    }

    public Integer getRSSIWhenCProxExited() {
        return rssiWhenCProxExited;
    }

    public void setRSSIWhenCProxExited(Integer rssiWhenCProxExited) {
        this.rssiWhenCProxExited = rssiWhenCProxExited;
    }

    /**
     * Compares the stored ID with each constant's getValue() in turn. A null ID, or one that
     * matches none of IMMEDIATE, NEAR or FAR, yields BC_PROXIMITY_UNKNOWN. For example, after
     * setCProx(BC_PROXIMITY_NEAR) the ID equals NEAR.getValue(), so the second branch returns
     * NEAR.
     */
    public BCBeacon.BCProximity getCProx() {
        BCBeacon.BCProximity proximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
        if (cProxID == null) {
            return proximity;
        }
        if (cProxID == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE.getValue()) {
            proximity = BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if (cProxID == BCBeacon.BCProximity.BC_PROXIMITY_NEAR.getValue()) {
            proximity = BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
        } else if (cProxID == BCBeacon.BCProximity.BC_PROXIMITY_FAR.getValue()) {
            proximity = BCBeacon.BCProximity.BC_PROXIMITY_FAR;
        }
        return proximity;
    }

    /**
     * Stores the getValue() of the given constant as the ID. Only the four constants tested here
     * change it, so any other argument, including null, leaves the previous ID in place. UNKNOWN
     * is stored as its own value, not as null.
     */
    public void setCProx(BCBeacon.BCProximity beaconLoudness) {
        if (beaconLoudness == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
            setCProxID(BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE.getValue());
        } else if (beaconLoudness == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
            setCProxID(BCBeacon.BCProximity.BC_PROXIMITY_NEAR.getValue());
        } else if (beaconLoudness == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
            setCProxID(BCBeacon.BCProximity.BC_PROXIMITY_FAR.getValue());
        } else if (beaconLoudness == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
            setCProxID(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN.getValue());
        }
    }

    /**
     * Sets the raw ID with no check; a value outside the known constants makes getCProx report
     * UNKNOWN.
     */
    public void setCProxID(Integer cProxID) {
        this.cProxID = cProxID;
    }

    public Integer getCProxID() {
        return this.cProxID;
    }

    public Date getLastRangedAt() {
        return lastRangedAt;
    }

    public void setLastRangedAt(Date lastRangedAt) {
        this.lastRangedAt = lastRangedAt;
    }

    public Date getLastPostedAt() {
        return lastPostedAt;
    }

    public void setLastPostedAt(Date lastPostedAt) {
        this.lastPostedAt = lastPostedAt;
    }

    public boolean getBeganInBackground() {
        return beganInBackground;
    }

    public void setBeganInBackground(boolean beganInBackground) {
        this.beganInBackground = beganInBackground;
    }

    public boolean getEndedInBackground() {
        return endedInBackground;
    }

    public void setEndedInBackground(boolean endedInBackground) {
        this.endedInBackground = endedInBackground;
    }

    public Integer getBeaconModeID() {
        return beaconModeID;
    }

    public void setBeaconModeID(Integer beaconModeID) {
        this.beaconModeID = beaconModeID;
    }

    public boolean isCurrentlyVisiting() {
        return currentlyVisiting;
    }

    public void setIsCurrentlyVisiting(boolean isCurrentlyVisiting) {
        this.currentlyVisiting = isCurrentlyVisiting;
    }

    /**
     * Copies only latitude and longitude; a null Location keeps the previous coordinates, which
     * are 0.0 if never set.
     */
    public void setLocation(Location location) {
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Implements Parcelable
    ////////////////////////////////////////////////////////////////////////////////////////////////

    BCBeaconVisit(Parcel in) {
        // Package-private constructor used by CREATOR. Reads must follow writeToParcel's order
        // exactly, because the Parcel holds values in sequence with no field names.
        this.beaconVisitID = in.readString();
        this.SDKVersion = in.readString();
        this.firmwareUID = in.readString();
        this.proximityUUID = in.readString();
        this.bluetoothAddress = in.readString();
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.version = in.readString();
        this.serialNumber = in.readString();
        this.siteID = in.readString();
        this.deviceUUID = in.readString();
        this.appUserIdentifier = in.readString();
        this.sessionUUID = in.readString();

        // Each date comes back from nullable epoch milliseconds; a null leaves the field null.
        Long _beganAt = (Long) in.readValue(Long.class.getClassLoader());
        if (_beganAt != null) {
            this.beganAt = new Date(_beganAt);
        }

        this.rssiWhenVisitBegan = (Integer) in.readValue(Integer.class.getClassLoader());

        Long _endedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (_endedAt != null) {
            this.endedAt = new Date(_endedAt);
        }

        this.rssiWhenVisitEnded = (Integer) in.readValue(Integer.class.getClassLoader());
        this.batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        // Read as raw doubles to match writeDouble, so unlike the boxed fields they never come
        // back as null.
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();

        Long _deviceWasClosestAt = (Long) in.readValue(Long.class.getClassLoader());
        if (_deviceWasClosestAt != null) {
            this.deviceWasClosestAt = new Date(_deviceWasClosestAt);
        }

        // Read with readValue, so a null distance written earlier is restored as null.
        this.cDist = (Double) in.readValue(Double.class.getClassLoader());
        this.rssiWhenDeviceWasClosest = (Integer) in.readValue(Integer.class.getClassLoader());

        Long _enteredCProxAt = (Long) in.readValue(Long.class.getClassLoader());
        if (_enteredCProxAt != null) {
            this.enteredCProxAt = new Date(_enteredCProxAt);
        }

        this.rssiWhenCProxEntered = (Integer) in.readValue(Integer.class.getClassLoader());

        Long _exitedCProxAt = (Long) in.readValue(Long.class.getClassLoader());
        if (_exitedCProxAt != null) {
            this.exitedCProxAt = new Date(_exitedCProxAt);
        }

        this.rssiWhenCProxExited = (Integer) in.readValue(Integer.class.getClassLoader());
        this.cProxID = (Integer) in.readValue(Integer.class.getClassLoader());

        Long _lastRangedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (_lastRangedAt != null) {
            this.lastRangedAt = new Date(_lastRangedAt);
        }

        Long _lastPostedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (_lastPostedAt != null) {
            this.lastPostedAt = new Date(_lastPostedAt);
        }

        // The booleans were written as ints; any value other than 1 reads as false.
        this.beganInBackground = (in.readInt() == 1);
        this.endedInBackground = (in.readInt() == 1);
        // This boxed value sits between the flag ints in the stream, so it must stay at this
        // position in both methods.
        this.beaconModeID = (Integer) in.readValue(Integer.class.getClassLoader());
        this.currentlyVisiting = (in.readInt() == 1);

    }

    /**
     * Returns 0 because no file descriptors are among the written values.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconVisitID);
        dest.writeString(SDKVersion);
        dest.writeString(firmwareUID);
        dest.writeString(proximityUUID);
        dest.writeString(bluetoothAddress);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(version);
        dest.writeString(serialNumber);
        dest.writeString(siteID);
        dest.writeString(deviceUUID);
        dest.writeString(appUserIdentifier);
        dest.writeString(sessionUUID);
        // Each date is written as its boxed getTime() or null via writeValue, so the constructor
        // can tell an unset date from a set one.
        dest.writeValue(beganAt == null ? null : beganAt.getTime());
        dest.writeValue(rssiWhenVisitBegan);
        dest.writeValue(endedAt == null ? null : endedAt.getTime());
        dest.writeValue(rssiWhenVisitEnded);
        dest.writeValue(batteryLevel);
        // Written with writeDouble to pair with the readDouble calls; these values carry no null
        // marker.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeValue(deviceWasClosestAt == null ? null : deviceWasClosestAt.getTime());
        dest.writeValue(cDist);
        dest.writeValue(rssiWhenDeviceWasClosest);
        dest.writeValue(enteredCProxAt == null ? null : enteredCProxAt.getTime());
        dest.writeValue(rssiWhenCProxEntered);
        dest.writeValue(exitedCProxAt == null ? null : exitedCProxAt.getTime());
        dest.writeValue(rssiWhenCProxExited);
        dest.writeValue(cProxID);
        dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
        dest.writeValue(lastPostedAt == null ? null : lastPostedAt.getTime());
        // Booleans are encoded as 1 or 0 with writeInt, matching the == 1 checks in the
        // constructor.
        dest.writeInt(beganInBackground ? 1 : 0);
        dest.writeInt(endedInBackground ? 1 : 0);
        dest.writeValue(beaconModeID);
        dest.writeInt(currentlyVisiting ? 1 : 0);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild visits and visit arrays from
     * a Parcel.
     */
    @SuppressWarnings("rawtypes")
    public static final Creator CREATOR = new Creator() {
        public BCBeaconVisit createFromParcel(Parcel in) {
            return new BCBeaconVisit(in);
        }

        public BCBeaconVisit[] newArray(int size) {
            return new BCBeaconVisit[size];
        }
    };

    /**
     * Identity is the visit ID alone. Two visits with the same beaconVisitID are equal even if
     * their times, RSSIs or flags differ, and two visits whose IDs are both null are equal too.
     * Because getClass() is compared instead of using instanceof, a subclass instance never equals
     * a BCBeaconVisit.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCBeaconVisit other = (BCBeaconVisit) obj;
        if (beaconVisitID == null) {
            if (other.beaconVisitID != null)
                return false;
        } else if (!beaconVisitID.equals(other.beaconVisitID))
            return false;
        return true;
    }

    /**
     * Hashes the same single field that equals compares, so equal visits get equal hashes; with a
     * null ID the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((beaconVisitID == null) ? 0 : beaconVisitID.hashCode());
        return result;
    }

}

/*
 * Holds one beacon region's identifying data (proximity UUID, major, minor, namespace ID, region
 * identifier) plus server and caching metadata, and carries it across Android Parcels. Equality
 * compares major, minor, proximity UUID, namespace ID and region identifier, the last three
 * ignoring case. hashCode uppercases the strings it uses, so case variants of the same values
 * still hash alike. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, and BCBeaconRegionCreator calls that constructor. supportsBeaconMode decides from which
 * identifiers are present whether the region can serve a given beacon mode.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * The BCBeaconRegion class represents a beacon region. Each instance defines a set of beacon related data.
 */
public class BCBeaconRegion implements Parcelable {

    /**
     * Server-side id, separate from regionIdentifier; it takes no part in equals or hashCode.
     */
    private String id;
    private String name;
    private String teamID;
    private String proximityUUID;
    /**
     * Boxed so null can mean unset; equals treats two nulls as a match, and hashCode adds 0 for
     * null.
     */
    private Integer major;
    private Integer minor;
    private String regionIdentifier;
    /**
     * Set by BCBeaconRegionManager.cacheBeaconRegion to the time of caching; travels through the
     * Parcel as epoch milliseconds.
     */
    private Date cachedAt;
    /**
     * Not part of equals or hashCode, so regions differing only in this flag are equal.
     */
    private boolean isAppManaged;
    /**
     * The keep-alive fields are carried through the Parcel but take no part in equals or hashCode.
     */
    private String keepAliveProximityUUID;
    private Integer keepAliveMajor;
    private Integer keepAliveMinor;
    private String namespaceID;
    private boolean monitorOnly;

    /**
     * Default public constructor
     */
    public BCBeaconRegion() {
    }

    /**
     * Constructor to define an UUID region.
     *
     * @param aRegionIdentifier a unique label to identify the region and the beacons inside the region.
     */
    public BCBeaconRegion(String aProximityUUID, Integer aMajor, String aRegionIdentifier) {
        // The UUID is stored as given and then uppercased with Locale.US, so "a1b2" becomes
        // "A1B2"; minor stays null with this constructor.
        proximityUUID = aProximityUUID;
        major = aMajor;
        regionIdentifier = aRegionIdentifier;
        setProximityUUIDStringUpperCase();
    }

    /**
     * Constructor to define an UUID region.
     */
    public BCBeaconRegion(String aProximityUUID, String aRegionIdentifier) {
        proximityUUID = aProximityUUID;
        regionIdentifier = aRegionIdentifier;
        setProximityUUIDStringUpperCase();
    }

    /**
     * Both the proximity UUID and the namespace ID are uppercased here, while major and minor stay
     * null.
     */
    public BCBeaconRegion(String aProximityUUID, String aRegionIdentifier, String aNamespaceID) {
        proximityUUID = aProximityUUID;
        regionIdentifier = aRegionIdentifier;
        namespaceID = aNamespaceID;
        setProximityUUIDStringUpperCase();
        setNamespaceIDUpperCase();
    }


    /**
     * Used for equality checks
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Each following field pair matches when both are null or both hold equal values; major 1
        // against null fails, and UUIDs "ab" and "AB" match because strings ignore case.
        BCBeaconRegion other = (BCBeaconRegion) obj;
        if (major == null) {
            if (other.major != null) {
                return false;
            }
        } else if (!major.equals(other.major)) {
            return false;
        }
        if (minor == null) {
            if (other.minor != null) {
                return false;
            }
        } else if (!minor.equals(other.minor)) {
            return false;
        }
        if (proximityUUID == null) {
            if (other.proximityUUID != null) {
                return false;
            }
        } else if (!proximityUUID.equalsIgnoreCase(other.proximityUUID)) {
            return false;
        }
        if (namespaceID == null) {
            if (other.namespaceID != null) {
                return false;
            }
        } else if (!namespaceID.equalsIgnoreCase(other.namespaceID)) {
            return false;
        }
        // regionIdentifier is compared but left out of hashCode; equal regions still hash alike
        // because hashCode only uses fields that equals also compares.
        if (regionIdentifier == null) {
            if (other.regionIdentifier != null) {
                return false;
            }
        } else if (!regionIdentifier.equalsIgnoreCase(other.regionIdentifier)) {
            return false;
        }

        return true;
    }

    /**
     * Beacon Region id.
     */
    public String getBeaconRegionID() {
        return this.id;
    }

    /**
     * Beacon Region cachedAt.
     */
    public Date getCachedAt() {
        return this.cachedAt;
    }

    /**
     * Gets the identifier of the region.
     *
     * @return The region identifier.
     */
    public String getIdentifier() {
        return this.regionIdentifier;
    }

    public Integer getKeepAliveMajor() {
        return keepAliveMajor;
    }

    public Integer getKeepAliveMinor() {
        return keepAliveMinor;
    }

    public String getKeepAliveProximityUUID() {
        return keepAliveProximityUUID;
    }

    /**
     * @return The major value.
     */
    public Integer getMajor() {
        return this.major;
    }

    /**
     * @return The minor value.
     */
    public Integer getMinor() {
        return this.minor;
    }

    /**
     * Gets if only region monitoring should be enabled.
     *
     * @return Default is false. Returns true if it should only monitor for the region.
     */
    public boolean getMonitorOnly() {
        return this.monitorOnly;
    }

    /**
     * Get the name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the Eddystone Namespace ID
     *
     * @return Namespace ID
     */
    public String getNamespaceID() {
        return this.namespaceID;
    }

    /**
     * The proximity uuid of the region.
     *
     * @return Proximity UUID.
     */
    public String getProximityUUIDString() {
        return this.proximityUUID;
    }

    /**
     * @return team id
     */
    public String getTeamID() {
        return this.teamID;
    }


    @Override
    public int hashCode() {
        // Folds four fields with multiplier 31, adding 0 for each null; uppercasing with Locale.US
        // means UUIDs "ab" and "AB" both hash as "AB", matching the case-insensitive equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result + ((proximityUUID == null) ? 0 : proximityUUID.toUpperCase(Locale.US).hashCode());
        result = prime * result + ((namespaceID == null) ? 0 : namespaceID.toUpperCase(Locale.US).hashCode());
        return result;
    }

    /**
     * @return If the region is managed by the app
     */
    public Boolean isAppManaged() {
        return this.isAppManaged;
    }

    /**
     * Beacon Region id.
     */
    public void setBeaconRegionID(String beaconRegionID) {
        this.id = beaconRegionID;
    }

    /**
     * Beacon Region cachedAt.
     */
    public void setCachedAt(Date cachedAt) {
        this.cachedAt = cachedAt;
    }

    /**
     * The region identifier.
     */
    public void setIdentifier(String regionIdentifier) {
        this.regionIdentifier = regionIdentifier;
    }

    public void setIsAppManaged(boolean isAppManaged) {
        this.isAppManaged = isAppManaged;
    }

    public void setKeepAliveMajor(Integer keepAliveMajorMinor) {
        this.keepAliveMajor = keepAliveMajorMinor;
    }

    public void setKeepAliveMinor(Integer keepAliveMajorMinor) {
        this.keepAliveMinor = keepAliveMajorMinor;
    }

    public void setKeepAliveProximityUUID(String keepAliveProximityUUID) {
        this.keepAliveProximityUUID = keepAliveProximityUUID;
    }

    /**
     * Does nothing when null; setKeepAliveProximityUUID stores its argument unchanged, and this
     * method normalizes it afterward.
     */
    public void setKeepAliveProximityUUIDStringUpperCase() {
        if (this.keepAliveProximityUUID != null) {
            this.keepAliveProximityUUID = this.keepAliveProximityUUID.toUpperCase(Locale.US);
        }
    }

    /**
     * The major value.
     */
    public void setMajor(Integer major) {
        this.major = major;
    }

    /**
     * The minor value.
     */
    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    /**
     * Sets if only region monitoring should be enabled.
     */
    public void setMonitorOnly(boolean monitorOnly) {
        this.monitorOnly = monitorOnly;
    }

    /**
     * The name of the region.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNamespaceID(String namespaceID) {
        this.namespaceID = namespaceID;
    }

    /**
     * Does nothing when null; setNamespaceID stores its argument unchanged, and this method
     * normalizes it afterward.
     */
    public void setNamespaceIDUpperCase() {
        if (this.namespaceID != null) {
            this.namespaceID = this.namespaceID.toUpperCase(Locale.US);
        }
    }

    /**
     * The proximity uuid.
     */
    public void setProximityUUIDString(String proximityUUID) {
        // Stores the string as given, without uppercasing; setProximityUUIDStringUpperCase
        // normalizes it afterward.
        this.proximityUUID = proximityUUID;
    }

    public void setProximityUUIDStringUpperCase() {
        if (this.proximityUUID != null) {
            this.proximityUUID = this.proximityUUID.toUpperCase(Locale.US);
        }
    }


    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    /**
     * Returns whether the beacon region supports a beacon mode.
     */
    public boolean supportsBeaconMode(BCBeaconMode beaconMode) {
        // Secure, URL and new-born modes need no identifier; iBeacon modes need a non-blank
        // proximity UUID, UID and custom modes need a non-blank namespace ID, and iBeacon plus UID
        // needs both. For example, a region with a UUID but a null namespace supports iBeacon but
        // not iBeacon plus UID. A null mode or an unlisted mode ID gives false.
        if (beaconMode == null) return false;

        switch (beaconMode.getBeaconModeID()) {
            case BCBeaconMode.BC_BEACON_MODE_ID_SECURE:
                return true;
            case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON:
            case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE:
                return !StringUtils.isBlank(this.getProximityUUIDString());
            case BCBeaconMode.BC_BEACON_MODE_ID_UID:
            case BCBeaconMode.BC_BEACON_MODE_ID_CUSTOM:
                return !StringUtils.isBlank(this.getNamespaceID());
            case BCBeaconMode.BC_BEACON_MODE_ID_URL:
            case BCBeaconMode.BC_BEACON_MODE_ID_NEW_BORN:
                return true;
            case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON_PLUS_UID:
                return !StringUtils.isBlank(this.getProximityUUIDString()) && !StringUtils.isBlank(this.getNamespaceID());
            default:
                return false;
        }
    }

    // creator
    public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new BCBeaconRegionCreator();

    // the constructor that takes a Parcel and gives you an object populated with it's values
    BCBeaconRegion(Parcel in) {
        // Reads in exactly the order writeToParcel writes; adding or moving a field requires
        // changing both together, or every later field is read from the wrong slot.
        id = in.readString();
        name = in.readString();
        regionIdentifier = in.readString();
        proximityUUID = in.readString();
        // The proximity UUID is uppercased on read, while the namespace ID read further down is
        // kept as written.
        setProximityUUIDStringUpperCase();
        // readValue returns null for a null written by writeValue, so an unset major or minor
        // comes back as null.
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        teamID = in.readString();
        // A null here means no date was written, and cachedAt then stays unset.
        Long longDate = (Long) in.readValue(Long.class.getClassLoader());
        if (longDate != null) {
            cachedAt = new Date(longDate);
        }
        // writeToParcel writes only 1 or 0, so this == 1 test and the > 0 test for monitorOnly
        // give the same result.
        isAppManaged = in.readInt() == 1;
        keepAliveProximityUUID = in.readString();
        setKeepAliveProximityUUIDStringUpperCase();
        keepAliveMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        keepAliveMinor = (Integer) in.readValue(Integer.class.getClassLoader());
        namespaceID = in.readString();
        monitorOnly = in.readInt() > 0;
    }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    // write your object's data to the passed-in Parcel
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(regionIdentifier);
        out.writeString(proximityUUID);
        out.writeValue(major);
        out.writeValue(minor);
        out.writeString(teamID);
        // The conditional yields a boxed Long, or null when there is no date, which matches the
        // Long cast on the reading side.
        out.writeValue(cachedAt == null ? null : cachedAt.getTime());
        out.writeInt(isAppManaged ? 1 : 0);
        out.writeString(keepAliveProximityUUID);
        out.writeValue(keepAliveMajor);
        out.writeValue(keepAliveMinor);
        out.writeString(namespaceID);
        out.writeInt(monitorOnly ? 1 : 0);
    }

}

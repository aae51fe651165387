package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The beacon mode class represents a beacon mode configuration for a given BCBeacon.
 */
public class BCBeaconMode implements Parcelable {

    /**
     * Constant for the secure beacon mode.
     */

    public static final int BC_BEACON_MODE_ID_SECURE = 1;
    /**
     * Constant for the iBeacon mode.
     */

    public static final int BC_BEACON_MODE_ID_IBEACON = 2;
    /**
     * Constant for the iBeacon plus secure mode.
     */

    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE = 3;
    /**
     * Constant for the UID mode.
     */

    public static final int BC_BEACON_MODE_ID_UID = 4;
    /**
     * Constant for the URL mode.
     */

    public static final int BC_BEACON_MODE_ID_URL = 5;
    /**
     * Constant for New born beacon.
     */

    public static final int BC_BEACON_MODE_ID_NEW_BORN = 6;
    /**
     * Constant for the iBeacon plus UID mode.
     */

    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_UID = 7;
    /**
     * Constant for a custom mode.
     */

    public static final int BC_BEACON_MODE_ID_CUSTOM = 8;

    /**
     * Reads fields through the private parcel constructor, in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        /*
         * Creates a BCBeaconMode from a parcel.
         * 
         * @param in parcel to read from
         * 
         * @return BCBeaconMode
         */

        public BCBeaconMode createFromParcel(Parcel in) {
            return new BCBeaconMode(in);
        }

        /*
         * Creates an array of BCBeaconMode.
         * 
         * @param size size of the array
         * 
         * @return BCBeaconMode array
         */
        public BCBeaconMode[] newArray(int size) {
            return new BCBeaconMode[size];
        }
    };
    /**
     * An enumerated value unique to each mode.
     */
    private int id;
    /**
     * The name of the beacon mode.
     */

    private String name;

    /**
     * A descriptive name of the beacon mode.
     */
    private String displayName;

    /**
     * Constructor.
     */
    public BCBeaconMode() {
    }

    /**
     * Constructor with beacon mode id.
     * 
     * @param id An integer constant indicating a specific beacon mode.
     */
    public BCBeaconMode(int id) {

        this.id = id;
    }

    /**
     * Constructor for constructing BCBeaconMode from parcel.
     * 
     * @param in The parcel to read the beacon mode from.
     */
    private BCBeaconMode(Parcel in) {

        id = in.readInt();
        name = in.readString();
        displayName = in.readString();
    }

    /**
     * Checks whether a beacon mode identifier is valid.
     * 
     * @param id An integer constant indicating a specific beacon mode.
     * @return A boolean indicating whether the beacon mode identifier is valid.
     */
    public static boolean isValidBeaconModeID(int id) {
        // UID is covered by this initial value, and the chain covers the other seven IDs. For
        // example, 4 gives true and 0 or 9 give false.
        boolean isValidBeaconModeID = id == BC_BEACON_MODE_ID_UID;

        if (id == BC_BEACON_MODE_ID_SECURE) {
            isValidBeaconModeID = true;
        } else if (id == BC_BEACON_MODE_ID_IBEACON) {
            isValidBeaconModeID = true;
        } else if (id == BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE) {
            isValidBeaconModeID = true;
        }

        else if (id == BC_BEACON_MODE_ID_URL) {
            isValidBeaconModeID = true;
        }

        else if (id == BC_BEACON_MODE_ID_NEW_BORN) {
            isValidBeaconModeID = true;
        }

        else if (id == BC_BEACON_MODE_ID_IBEACON_PLUS_UID) {
            isValidBeaconModeID = true;
        } else if (id == BC_BEACON_MODE_ID_CUSTOM) {
            isValidBeaconModeID = true;
        }

        return isValidBeaconModeID;
    }

    /**
     * Dummy method.
     */

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    /**
     * Returns the identifier corresponding to this beacon mode.
     * 
     * @return An integer constant indicating a specific beacon mode.
     */
    public int getBeaconModeID() {
        return id;
    }

    /**
     * Beacon mode description.
     * 
     * @return the display name, or the name if the display name is blank.
     */
    public String getDescription() {
        // A blank display name falls back to name, which may itself be null.
        if (!StringUtils.isBlank(displayName)) {
            return displayName;
        } else {
            return name;
        }

    }

    /**
     * Returns the display name of the beacon mode.
     * 
     * @return the human readable name of the beacon mode
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the name of the beacon mode.
     * 
     * @return the name of the beacon mode
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the identifier of this beacon mode.
     * 
     * @param id the ValteNor beacon mode id
     */
    public void setBeaconModeID(int id) {
        // Any int is stored. Use isValidBeaconModeID to check an ID.
        this.id = id;
    }

    /**
     * Sets the human readable name of the beacon mode.
     * 
     * @param displayName The new human readable name of the beacon mode.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the name of this beacon mode.
     * 
     * @param name the name of the beacon mode
     */
    public void setName(String name) {
        this.name = name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // Fields are written in the order the parcel constructor reads them. Reordering one side
        // corrupts unparceled modes.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(displayName);

    }

}

/*
 * Models a target speed as a parcelable value made of an id, a name, a display name and a
 * milliseconds count, plus a nested BCSpeed enum of five fixed speeds. The Parcel constructor and
 * writeToParcel move the four fields in the same int, string, string, int order. The CREATOR field
 * hands unparceling to BCTargetSpeedCreator.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTargetSpeed implements Parcelable {

    public enum BCSpeed {
        /**
         * Each speed carries its own value from 1 to 5, one above its ordinal: BC_SPEED_WALK
         * returns 3 from getValue() but 2 from ordinal().
         */
        BC_SPEED_SIT("Sit", 1),
        BC_SPEED_STROLL("Stroll", 2),
        BC_SPEED_WALK("Walk", 3),
        BC_SPEED_JOG("Jog", 4),
        BC_SPEED_RUN("Run", 5);

        private String mDisplayName;
        private int mValue;

        BCSpeed(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    private String displayName;
    private int id;
    private int milliseconds;
    private String name;

    public BCTargetSpeed() {
    }

    /**
     * Must read in the order writeToParcel writes; swapping name and displayName on one side only
     * would silently swap them on every unparcel.
     */
    BCTargetSpeed(Parcel in) {
        id = in.readInt();
        name = in.readString();
        displayName = in.readString();
        milliseconds = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    public String getName() {
        return name;
    }

    public int getTargetSpeedID() {
        return id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTargetSpeedID(int id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeInt(milliseconds);
    }

    /**
     * Android reads this field by this exact name, through reflection, when recreating the object
     * from a parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new BCTargetSpeedCreator();
}

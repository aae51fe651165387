/*
 * Holds one SDK option for an app: an id plus a key and a value. BCAppInternal stores these in an
 * array, sends them through parcels as a typed array and turns them into a map with
 * getRemoteOptions.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCAppSdkOption
   implements Parcelable
{
    /**
     * BCAppInternal's createTypedArray uses this CREATOR to rebuild each option.
     */
    public static final Parcelable.Creator CREATOR = new AppSdkOptionCreator();
    private String id;
    private String optionKey;
    private String optionValue;

    /**
     * Reads id, key and value in the same order writeToParcel writes them; changing either side
     * shifts every later field.
     */
    protected BCAppSdkOption(Parcel parcel)
    {
        id = parcel.readString();
        optionKey = parcel.readString();
        optionValue = parcel.readString();
    }

    public int describeContents()
    {
        return 0;
    }

    public String getAppSdkOptionID()
    {
        return id;
    }

    public String getOptionKey()
    {
        return optionKey;
    }

    public String getOptionValue()
    {
        return optionValue;
    }

    public void setAppSdkOptionID(String s)
    {
        id = s;
    }

    public void setOptionKey(String s)
    {
        optionKey = s;
    }

    public void setOptionValue(String s)
    {
        optionValue = s;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(id);
        parcel.writeString(optionKey);
        parcel.writeString(optionValue);
    }


}

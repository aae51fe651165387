/*
 * Holds the concrete app record. It extends BCAppApi, so the same object that stores an app's
 * name, platform, URLs, SDK options and verification state can also issue server requests with its
 * inherited id and teamID. It is Parcelable through a fixed field order, and Gson serializes it
 * for updateApp. Equality and hashing use only id, so two records with the same id match even if
 * other fields differ.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class BCAppInternal extends BCAppApi
   implements Parcelable, BCApp
{
    /**
     * Android rebuilds instances from a parcel through this static CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new AppInternalCreator();
    private String mAppIconURL;
    private ValteNorSDK.BCAppTokenVerificationStatus mAppStatus;
    private String mPlayStoreURL;
    private String mVerificationCode;
    private Date mVerifiedAt;
    private String name;
    private String packageName;
    private BCPlatformType platformType;
    private BCAppSdkOption appSdkOptions[];

    public BCAppInternal()
    {
        // A new app starts out as not verified until a status is set.
        mAppStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. mVerificationCode and
     * mVerifiedAt are not in the parcel, so they are null after unparceling.
     */
    BCAppInternal(Parcel parcel)
    {
        mAppStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
        id = parcel.readString();
        teamID = parcel.readString();
        name = parcel.readString();
        platformType = (BCPlatformType)parcel.readParcelable(BCPlatformType.class.getClassLoader());
        mPlayStoreURL = parcel.readString();
        packageName = parcel.readString();
        mAppIconURL = parcel.readString();
        // A null array written by writeTypedArray comes back as null here, not as an empty array.
        appSdkOptions = (BCAppSdkOption[])parcel.createTypedArray(com.valtenor.sdk.BCAppSdkOption.CREATOR);
        mAppStatus = (ValteNorSDK.BCAppTokenVerificationStatus)parcel.readSerializable();
    }

    public void copyApiPropertiesFromApp(BCApp iapp)
    {
        if(iapp == null)
            return;
        // Any BCApp other than BCAppInternal throws ClassCastException here. The SDK options array
        // is shared by reference, not copied.
        BCAppInternal bcappinternal = (BCAppInternal)iapp;
        setAppID(bcappinternal.getAppID());
        setName(bcappinternal.getName());
        setTeamID(bcappinternal.getTeamID());
        setPackageName(bcappinternal.getPackageName());
        setPlatformType(bcappinternal.getPlatformType());
        setAppIconURL(bcappinternal.getAppIconURL());
        setPlayStoreURL(bcappinternal.getPlayStoreURL());
        setVerifiedAt(bcappinternal.getVerifiedAt());
        setVerificationCode(bcappinternal.getVerificationCode());
        setAppSdkOptions(bcappinternal.getAppSdkOptions());
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Only the class and id are compared: two apps with ids "A1" and "A1" are equal whatever their
     * names, and two apps whose ids are both null are also equal.
     */
    public boolean equals(Object obj)
    {
        boolean flag;
        if(this == obj)
            flag = true;
        else
        if(obj == null)
        {
            flag = false;
        } else
        {
            if(getClass() != obj.getClass())
                return false;
            BCAppInternal bcappinternal = (BCAppInternal)obj;
            if(id == null)
            {
                if(bcappinternal.id != null)
                    return false;
            } else
            if(!id.equals(bcappinternal.id))
                return false;
            flag = true;
        }
        return flag;
    }

    public String getAppIconURL()
    {
        return mAppIconURL;
    }

    public BCAppSdkOption[] getAppSdkOptions()
    {
        return appSdkOptions;
    }

    public ValteNorSDK.BCAppTokenVerificationStatus getAppStatus()
    {
        return mAppStatus;
    }

    public String getName()
    {
        return name;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public BCPlatformType getPlatformType()
    {
        return platformType;
    }

    public String getPlayStoreURL()
    {
        return mPlayStoreURL;
    }

    /**
     * A null options array gives an empty map. Options are added in array order, so with
     * [("a","1"), ("a","2")] the result is {a=2}.
     */
    public Map getRemoteOptions()
    {
        HashMap hashmap = new HashMap();
        if(appSdkOptions == null)
            return hashmap;
        int i = 0;
        do
        {
            if(i >= appSdkOptions.length)
                return hashmap;
            BCAppSdkOption option = appSdkOptions[i];
            String key = option.getOptionKey();
            String value = option.getOptionValue();
            hashmap.put(key, value);
            i++;
        } while(true);
    }

    public String getVerificationCode()
    {
        return mVerificationCode;
    }

    public Date getVerifiedAt()
    {
        return mVerifiedAt;
    }

    /**
     * The hash uses only id, so it agrees with equals: a null id gives 31, and otherwise the
     * result is 31 plus id.hashCode().
     */
    public int hashCode()
    {
        int result = 31;
        String s = id;
        if(s == null)
            result += 0;
        else
            result += s.hashCode();
        return result;
    }

    public void setAppIconURL(String s)
    {
        mAppIconURL = s;
    }

    public void setAppSdkOptions(BCAppSdkOption abcappsdkoption[])
    {
        appSdkOptions = abcappsdkoption;
    }

    public void setAppStatus(ValteNorSDK.BCAppTokenVerificationStatus bcapptokenverificationstatus)
    {
        mAppStatus = bcapptokenverificationstatus;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setPackageName(String s)
    {
        packageName = s;
    }

    public void setPlatformType(BCPlatformType bcplatformtype)
    {
        platformType = bcplatformtype;
    }

    public void setPlayStoreURL(String s)
    {
        mPlayStoreURL = s;
    }

    public void setVerificationCode(String s)
    {
        mVerificationCode = s;
    }

    public void setVerifiedAt(Date date)
    {
        mVerifiedAt = date;
    }

    /**
     * For example, an app verified 5000 ms ago gives true when l=10000 and false when l=5000,
     * because an age equal to l counts as outside the interval.
     */
    public boolean wasVerifiedWithinTimeInterval(long l)
    {
        boolean flag;
        if(getVerifiedAt() == null)
            flag = false;
        else
        if(System.currentTimeMillis() - this.getVerifiedAt().getTime() >= l)
            flag = false;
        else
            flag = true;
        return flag;
    }

    /**
     * The write order must match the parcel constructor; the verification code and verification
     * date are not written.
     */
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(id);
        parcel.writeString(teamID);
        parcel.writeString(name);
        parcel.writeParcelable(platformType, i);
        parcel.writeString(mPlayStoreURL);
        parcel.writeString(packageName);
        parcel.writeString(mAppIconURL);
        parcel.writeTypedArray(appSdkOptions, i);
        // The status enum is written as serialized data, matching readSerializable in the parcel
        // constructor.
        parcel.writeSerializable(mAppStatus);
    }


}

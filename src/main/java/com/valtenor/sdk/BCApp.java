/*
 * Defines an app record that can be passed in a Parcel and that also starts server calls for
 * itself. BCAppInternal implements it by extending BCAppApi, so the request methods here run
 * against the app's own id and teamID. Results of getAppToken and updateApp go to the
 * BCAppCallback that is passed in.
 */
package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

public interface BCApp extends Parcelable
{

    /**
     * In BCAppInternal, this copies the descriptive fields from another app onto this one and does
     * nothing for null; mAppStatus is not copied.
     */
    public abstract void copyApiPropertiesFromApp(BCApp bcapp);

    public abstract String getAppID();

    public abstract String getAppIconURL();

    public abstract BCAppSdkOption[] getAppSdkOptions();

    public abstract ValteNorSDK.BCAppTokenVerificationStatus getAppStatus();

    /**
     * In BCAppApi, the token request is built from this object's own id, not from the app that is
     * passed in.
     */
    public abstract void getAppToken(BCApp bcapp, String s, BCAppCallback bcappcallback);

    public abstract String getName();

    public abstract String getPackageName();

    public abstract BCPlatformType getPlatformType();

    public abstract String getPlayStoreURL();

    /**
     * Builds a key-to-value map from the SDK options; for duplicate keys the later option wins.
     */
    public abstract Map getRemoteOptions();

    public abstract String getTeamID();

    public abstract String getVerificationCode();

    public abstract Date getVerifiedAt();

    public abstract void setAppID(String s);

    public abstract void setAppIconURL(String s);

    public abstract void setAppSdkOptions(BCAppSdkOption abcappsdkoption[]);

    public abstract void setAppStatus(ValteNorSDK.BCAppTokenVerificationStatus bcapptokenverificationstatus);

    public abstract void setName(String s);

    public abstract void setPackageName(String s);

    public abstract void setPlatformType(BCPlatformType bcplatformtype);

    public abstract void setPlayStoreURL(String s);

    public abstract void setTeamID(String s);

    public abstract void setVerificationCode(String s);

    public abstract void setVerifiedAt(Date date);

    public abstract void updateApp(BCApp bcapp, BCAppCallback bcappcallback);

    /**
     * The limit l is in milliseconds. In BCAppInternal, the result is true only when a
     * verification time is set and it is less than l milliseconds old.
     */
    public abstract boolean wasVerifiedWithinTimeInterval(long l);
}

/*
 * Holds one alert's id, team, severity, type, message and time of occurrence as a Parcelable value
 * object. The parcel constructor and writeToParcel move these six fields through an Android Parcel
 * in one fixed order, so alerts can be passed between Android components. The setters let code
 * fill an alert field by field.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCAlert implements Parcelable
{
    /**
     * Android finds this static CREATOR field by reflection when it rebuilds a BCAlert from a
     * parcel, so it must stay public, static and named CREATOR.
     */
    public static final Creator CREATOR = new AlertCreator();
    private String id;
    private BCAlertType alertType;
    private BCAlertSeverity alertSeverity;
    private String teamID;
    private Date occurredAt;
    private String message;

    /**
     * Used by CREATOR. Read order is id, teamID, severity, type, message, occurredAt, matching writeToParcel;
     * reordering either side shifts every later field.
     */
    BCAlert(Parcel parcel) {
        id = parcel.readString();
        teamID = parcel.readString();
        // The nested parcelable is read with BCAlertSeverity's class loader so that its class can
        // be resolved on the receiving side; the same pattern applies to alertType below.
        alertSeverity = (BCAlertSeverity)parcel.readParcelable(BCAlertSeverity.class.getClassLoader());
        alertType = (BCAlertType)parcel.readParcelable(BCAlertType.class.getClassLoader());
        message = parcel.readString();
        // The Date travels as Java serialized data rather than as a long, so it must be read with
        // readSerializable to match writeSerializable.
        occurredAt = (Date)parcel.readSerializable();
    }

    public int describeContents()
    {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public String getAlertID()
    {
        return id;
    }

    public BCAlertSeverity getAlertSeverity()
    {
        return alertSeverity;
    }

    public BCAlertType getAlertType()
    {
        return alertType;
    }

    public String getMessage()
    {
        return message;
    }

    public Date getOccurredAt()
    {
        return occurredAt;
    }

    public String getTeamID()
    {
        return teamID;
    }

    public void setAlertID(String s)
    {
        id = s;
    }

    public void setAlertSeverity(BCAlertSeverity bcalertseverity)
    {
        alertSeverity = bcalertseverity;
    }

    public void setAlertType(BCAlertType bcalerttype)
    {
        alertType = bcalerttype;
    }

    public void setMessage(String s)
    {
        message = s;
    }

    public void setOccurredAt(Date date)
    {
        occurredAt = date;
    }

    public void setTeamID(String s)
    {
        teamID = s;
    }

    /**
     * The flags in i are handed on to the nested parcelables; any field added here must also be
     * read at the same position in the parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(id);
        parcel.writeString(teamID);
        parcel.writeParcelable(alertSeverity, i);
        parcel.writeParcelable(alertType, i);
        parcel.writeString(message);
        parcel.writeSerializable(occurredAt);
    }
}

/*
 * Holds one beacon event record: the device, session and app user, plus the site, beacon, category
 * and map position involved, begin and end times, background state and three free-form values.
 * Apart from parcelling, the class is plain getters and setters. writeToParcel and the Parcel
 * constructor must visit the fields in the same fixed order, because a Parcel stores no field
 * names and one misplaced read shifts every later field. Nullable dates, numbers and coordinates
 * go through writeValue so null survives the round trip, while the two background flags are
 * flattened to plain ints.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Nothing here checks that fields agree with each other, such as endedAt coming after beganAt.
 */
public class BCEvent implements Parcelable {

	/**
	 * Exposed as getEventID and setEventID, and kept apart from eventIdentifier.
	 */
	private String id;

	private String eventIdentifier;
	private String eventName;

	private String deviceUUID;
	private String sessionUUID;
	private String customDeviceIdentifier;
	private String appUserIdentifier;

	private String siteID;
	private String siteName;

	private String beaconID;
	private String beaconName;

	private String categoryID;
	private String categoryName;

	private Date beganAt;
	private Date endedAt;

	private Integer rssi;
	private Double accuracy;

	private String mapID;
	private Double mapX;
	private Double mapY;

	private Boolean beganInBackground;
	private Boolean endedInBackground;

	private String value1;
	private String value2;
	private String value3;

	private Date lastPostedAt;


	public BCEvent() {
		super();
	}

	//custom parcelization ctor - read in same order as written in writeToParcel()
	BCEvent(Parcel in) {
		this.id = in.readString();
		this.eventIdentifier = in.readString();
		this.eventName = in.readString();

		this.deviceUUID = in.readString();
		this.sessionUUID = in.readString();
		this.customDeviceIdentifier = in.readString();
		this.appUserIdentifier = in.readString();

		this.siteID = in.readString();
		this.siteName = in.readString();

		this.beaconID = in.readString();
		this.beaconName = in.readString();

		this.categoryID = in.readString();
		this.categoryName = in.readString();

		// Each date was stored as a boxed Long of epoch milliseconds or as null. A null leaves the
		// field unset, so a missing begin time stays null rather than becoming Date(0).
		Long dated = (Long) in.readValue(Long.class.getClassLoader());
		if (dated != null) {
			this.beganAt = new Date(dated);
		}
		// The same local is reused for each date, and the reads must stay in the order beganAt,
		// endedAt, then lastPostedAt.
		dated = (Long) in.readValue(Long.class.getClassLoader());
		if (dated != null) {
			this.endedAt = new Date(dated);
		}
		
		// readValue gives back null where writeValue stored null, so an unknown RSSI or accuracy
		// stays null.
		this.rssi = (Integer) in.readValue(Integer.class.getClassLoader());
		this.accuracy = (Double) in.readValue(Double.class.getClassLoader());

		this.mapID = in.readString();
		this.mapX = (Double) in.readValue(Integer.class.getClassLoader());
		this.mapY = (Double) in.readValue(Double.class.getClassLoader());

		// Only a stored 1 reads as true. A null flag was written as 0, so after a round trip null
		// comes back as false, not null.
		this.beganInBackground = (in.readInt() == 1 ? true : false);
		this.endedInBackground = (in.readInt() == 1 ? true : false);

		this.value1 = in.readString();
		this.value2 = in.readString();
		this.value3 = in.readString();

		// This is the final value in the parcel and matches the last write in writeToParcel.
		dated = (Long) in.readValue(Long.class.getClassLoader());
		if (dated != null) {
			this.lastPostedAt = new Date(dated);
		}
	}

    /*========================================================================================================================*/
	// Methods
    /*========================================================================================================================*/

	public Double getAccuracy() {
		return accuracy;
	}

	public String getAppUserIdentifier() {
		return appUserIdentifier;
	}

	public String getBeaconID() {
		return beaconID;
	}

	public String getBeaconName() {
		return beaconName;
	}

	public Date getBeganAt() {
		return beganAt;
	}

	public Boolean getBeganInBackground() {
		return beganInBackground;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCustomDeviceIdentifier() {
		return customDeviceIdentifier;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public Date getEndedAt() {
		return endedAt;
	}

	public Boolean getEndedInBackground() {
		return endedInBackground;
	}

	/**
	 * Returns the id field, which is a separate value from getEventIdentifier.
	 */
	public String getEventID() {
		return id;
	}

	public String getEventIdentifier() {
		return eventIdentifier;
	}

	public String getEventName() {
		return eventName;
	}

	public Date getLastPostedAt() {
		return lastPostedAt;
	}

	public String getMapID() {
		return mapID;
	}

	public Double getMapX() {
		return mapX;
	}

	public Double getMapY() {
		return mapY;
	}

	/**
	 * May return null when no signal strength was recorded, so callers should not unbox it without
	 * a check.
	 */
	public Integer getRSSI() {
		return rssi;
	}

	public String getSessionUUID() {
		return sessionUUID;
	}

	public String getSiteID() {
		return siteID;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getValue1() {
		return value1;
	}

	public String getValue2() {
		return value2;
	}

	public String getValue3() {
		return value3;
	}

	public void setAccuracy(Double accuracy) {
		this.accuracy = accuracy;
	}

	public void setAppUserIdentifier(String appUserIdentifier) {
		this.appUserIdentifier = appUserIdentifier;
	}

	public void setBeaconID(String beaconID) {
		this.beaconID = beaconID;
	}

	public void setBeaconName(String beaconName) {
		this.beaconName = beaconName;
	}

	public void setBeganAt(Date beganAt) {
		this.beganAt = beganAt;
	}

	public void setBeganInBackground(Boolean beganInBackground) {
		this.beganInBackground = beganInBackground;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCustomDeviceIdentifier(String customDeviceIdentifier) {
		this.customDeviceIdentifier = customDeviceIdentifier;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setEndedAt(Date endedAt) {
		this.endedAt = endedAt;
	}

	public void setEndedInBackground(Boolean endedInBackground) {
		this.endedInBackground = endedInBackground;
	}

	public void setEventID(String id) {
		this.id = id;
	}

	public void setEventIdentifier(String eventIdentifier) {
		this.eventIdentifier = eventIdentifier;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setLastPostedAt(Date lastPostedAt) {
		this.lastPostedAt = lastPostedAt;
	}

	public void setMapID(String mapID) {
		this.mapID = mapID;
	}

	public void setMapX(Double mapX) {
		this.mapX = mapX;
	}

	public void setMapY(Double mapY) {
		this.mapY = mapY;
	}

	/**
	 * Null is accepted and is kept through parcelling as null.
	 */
	public void setRSSI(Integer rssi) {
		this.rssi = rssi;
	}

	public void setSessionUUID(String sessionUUID) {
		this.sessionUUID = sessionUUID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}


    /*========================================================================================================================*/
	// Parcelable
    /*========================================================================================================================*/

	@Override
	public int describeContents() {
		// Nothing in the parcel needs special content flags, so zero is reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every write below must line up one for one with a read in the Parcel constructor, so add
		// or move a field in both places together.
		dest.writeString(id);
		dest.writeString(eventIdentifier);
		dest.writeString(eventName);

		dest.writeString(deviceUUID);
		dest.writeString(sessionUUID);
		dest.writeString(customDeviceIdentifier);
		dest.writeString(appUserIdentifier);

		dest.writeString(siteID);
		dest.writeString(siteName);

		dest.writeString(beaconID);
		dest.writeString(beaconName);

		dest.writeString(categoryID);
		dest.writeString(categoryName);

		// getTime turns the date into epoch milliseconds, for example a date at 1000 ms is written
		// as the Long 1000. A null date writes a null value.
		dest.writeValue(beganAt == null ? null : beganAt.getTime());

		dest.writeValue(endedAt == null ? null : endedAt.getTime());

		dest.writeValue(rssi);
		dest.writeValue(accuracy);

		dest.writeString(mapID);
		dest.writeValue(mapX);
		dest.writeValue(mapY);

		// Boolean.TRUE.equals treats null as false without unboxing, so a null flag cannot throw
		// here and is written as 0.
		dest.writeInt(Boolean.TRUE.equals(beganInBackground) ? 1 : 0);
		dest.writeInt(Boolean.TRUE.equals(endedInBackground) ? 1 : 0);

		dest.writeString(value1);
		dest.writeString(value2);
		dest.writeString(value3);

		// Written last, so the reader takes it after value3.
		dest.writeValue(lastPostedAt == null ? null : lastPostedAt.getTime());
	}


    /*========================================================================================================================*/
    // static members
    /*========================================================================================================================*/

    public static final Parcelable.Creator<BCEvent> CREATOR = new BCEventCreator();

}

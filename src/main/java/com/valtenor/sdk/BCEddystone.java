package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.Locale;

/**
 * Holds Eddystone-UID parts and Eddystone-URL data. The setters keep uid as namespaceID followed
 * by instanceID.
 */
public final class BCEddystone implements Parcelable {
	
	/*========================================================================================================================*/
    // Variables
    /*========================================================================================================================*/
	private String uid; // Eddystone-UID String
	private String namespaceID; // Eddystone-UID Namespace
	private String instanceID; // Eddystone-UID Instance
	
	private String url; // Eddystone-URL String
	private String encodedUrl; // encoded Eddystone-URL data
	
	/**
	 * Boxed so an absent prefix stays null rather than becoming 0.
	 */
	private Integer urlSchemePrefixID;
	
	
	/*========================================================================================================================*/
	// Constructors
	/*========================================================================================================================*/
	public BCEddystone() {
		super();
	}
	
	//custom parcelization ctor - read in same order as written in writeToParcel()
	BCEddystone(Parcel in) {
		// Read order must match writeToParcel: uid, url, namespaceID, instanceID, encodedUrl,
		// urlSchemePrefixID. Fields are assigned directly, so uid is not rebuilt from its parts.
		this.uid = in.readString();
		this.url = in.readString();
		this.namespaceID = in.readString();
		this.instanceID = in.readString();
		this.encodedUrl = in.readString();
		this.urlSchemePrefixID = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	
	/*========================================================================================================================*/
	// Utilities
	/*========================================================================================================================*/
	/**
	 * Method to split an Eddystone UID string into namespace ID and instance ID.
	 * @param eddystoneUIDStr The 32 character UID string.
	 * @return A two-element array of the namespace ID (pos0) and the instance ID (pos1), or null if the string is not 32 characters long.
	 */
	public static String[] getNamespaceIDAndInstanceIDFromUIDString(String eddystoneUIDStr) {
		// Only the length is checked, not the characters. A 32-character hex UID splits into
		// characters 0-19 (10-byte namespace) and 20-31 (6-byte instance). Null or any other
		// length gives null.
		if (eddystoneUIDStr == null || eddystoneUIDStr.length() != 32) {
			return null;
		}
		final String namespaceStr = eddystoneUIDStr.substring(0, 20);
		final String instanceStr = eddystoneUIDStr.substring(20);
		return new String[] {namespaceStr, instanceStr};
	}
	
	/**
     * Copy properties from another Eddystone.
     * @param eddystone Another Eddystone to copy properties from.
     */
    public void copy(BCEddystone eddystone) {
        // A null source is ignored and leaves this object unchanged.
        if (eddystone == null) {
            return;
        }
		this.setURL(eddystone.getURL());
		this.setEncodedUrl(eddystone.getEncodedUrl());
		// Instance and namespace are set before setUid, so a valid 32-character source uid wins.
		// Otherwise the concatenated value from the two setters remains.
		this.setInstanceID(eddystone.getInstanceID());
		this.setNamespaceID(eddystone.getNamespaceID());
		this.setUid(eddystone.getUid());
		this.setUrlSchemePrefixID(eddystone.getUrlSchemePrefixID());
    }
	
	public void setUidUpperCase() {
		if (this.uid != null) {
			// Locale.US keeps the case mapping independent of the device's default locale.
			this.uid = this.uid.toUpperCase(Locale.US);
		}
	}
	
	
	/*========================================================================================================================*/
	// Methods
	/*========================================================================================================================*/
	/**
	 * Method to get the Eddystone URL.
	 * @return The Eddystone URL as a String.
	 */
	public String getURL() {
		return this.url;
	}
	
	/**
	 * Method to get the Eddystone UID.
	 * @return The Eddystone UID as a String.
	 */
	public String getUid() {
		return this.uid;
	}
	
	/**
	 * Method to get the Eddystone encoded URL.
	 * @return The Eddystone encoded URL as a String.
	 */
	public String getEncodedUrl() {
		return this.encodedUrl;
	}
	
	/**
	 * Method to get the byte data of the encoded URL.
	 * @return The byte array for the encoded URL.
	 */
	public byte[] getEncodedUrlData() {
		if (this.encodedUrl != null) {
			// Decoded on every call; malformed Base64 makes Base64.decode throw
			// IllegalArgumentException.
			return Base64.decode(this.encodedUrl, Base64.NO_WRAP);
		}
		return null;
	}
	
	/**
	 * Method to get the Eddystone-UID Namespace.
	 * @return The Eddystone-UID namespace as a String.
	 */
	public String getNamespaceID() {
		return this.namespaceID;
	}
	
	/**
	 * Method to get the Eddystone-UID Instance.
	 * @return The Eddystone-UID instance as a String.
	 */
	public String getInstanceID() {
		return this.instanceID;
	}
	
	/**
	 * Method to get the Eddystone URL scheme prefix ID.
	 * @return The Eddystone URL scheme prefix ID.
	 */
	public Integer getUrlSchemePrefixID() {
		return this.urlSchemePrefixID;
	}
	
	/**
	 * Method to set the Eddystone-URL.
	 * @param theURL The Eddystone-URL.
	 */
	public void setURL(String theURL) {
		this.url = theURL;
	}
	
	/**
	 * Method to set the Eddystone Frame URL.
	 * @param encodedUrl An encoded Eddystone-URL Frame.
	 */
	public void setEncodedUrl(String encodedUrl) {
		this.encodedUrl = encodedUrl;
	}
	
	/**
	 * Method to set the Eddystone instance. This will need to match the namespace.
	 * @param theInstance The Eddystone instance, as a string.
	 */
	public void setInstanceID(String theInstance) {
		this.instanceID = theInstance;
		// uid is rebuilt on every part change. String concatenation turns a null part into the
		// text "null", so setting only instance "abc" gives uid "nullabc".
		this.uid = this.namespaceID + this.instanceID;
	}
	
	/**
	 * Method to set the Eddystone namespace. This will need to match the instance.
	 * @param theNamespace The Eddystone namespace, as a string.
	 */
	public void setNamespaceID(String theNamespace) {
		this.namespaceID = theNamespace;
		// This is the same rebuild as setInstanceID; set both parts, or call setUid, to get a
		// consistent uid.
		this.uid = this.namespaceID + this.instanceID;
	}
	
	/**
	 * Method to set the Eddystone-UID.
	 * @param theUID The Eddystone-UID to set.
	 */
	public void setUid(String theUID) {
		// A null or non-32-character value is ignored, leaving uid and both parts as they were.
		String[] idArr = BCEddystone.getNamespaceIDAndInstanceIDFromUIDString(theUID);
		if (idArr != null && idArr.length == 2) {
			this.setNamespaceID(idArr[0]);
			this.setInstanceID(idArr[1]);
			this.uid = theUID;
		}
	}
	
	/**
	 * Method to set the Eddystone URL scheme prefix ID.
	 * @param urlSchemePrefixID The Eddystone URL scheme prefix ID.
	 */
	public void setUrlSchemePrefixID(Integer urlSchemePrefixID) {
		this.urlSchemePrefixID = urlSchemePrefixID;
	}

	
	/*========================================================================================================================*/
	// Parcelable
	/*========================================================================================================================*/
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the contract for the Parcel constructor; change both together.
		dest.writeString(this.uid);
		dest.writeString(this.url);
		dest.writeString(this.namespaceID);
		dest.writeString(this.instanceID);
		dest.writeString(this.encodedUrl);
		// written as a value so a missing prefix ID keeps the parcel layout intact
		dest.writeValue(this.urlSchemePrefixID);

	}
	
	public static final Parcelable.Creator<BCEddystone> CREATOR = new BCEddystoneCreator();
}

package com.valtenor.sdk;

import java.util.Map;

/**
 * Class to represent error objects returned by similar methods or callbacks.
 */
public class BCError {
	
	// Variables
	private int mStatusCode;
	private String mMessage;
	/**
	 * Raw Map; it stays null when the two-argument constructor is used.
	 */
	private Map mUserInfo;
	
	/*========================================================================================================================*/
	// Constructors
	/*========================================================================================================================*/
	/**
	 * Constructor to initialize the BCError.
	 * @param statusCode An integer status code.
	 * @param message A String message.
	 */
	public BCError(int statusCode, String message) {
		super();
		this.mStatusCode = statusCode;
		this.mMessage = message;
	}
	
	/**
	 * Constructor to initialize the BCError.
	 * @param statusCode An integer status code.
	 * @param message A String message.
	 * @param userInfo A Map of user info.
	 */
	public BCError(int statusCode, String message, Map userInfo) {
		super();
		this.mStatusCode = statusCode;
		this.mMessage = message;
		// Stored as passed, not copied.
		this.mUserInfo = userInfo;
	}
	
	
	/*========================================================================================================================*/
	// Methods
	/*========================================================================================================================*/
	/**
	 * Method to get the String message returned by the error.
	 * @return A String message.
	 */
	public String getMessage() {
		return this.mMessage;
	}
	
	/**
	 * Method to get the status code returned by the error.
	 * @return An integer status code.
	 */
	public int getStatusCode() {
		return this.mStatusCode;
	}
	
	/**
	 * Method to get the user info Map.
	 * @return The Map for the user info field.
	 */
	public Map getUserInfo() {
		// Returns the stored map itself, so changes made by the caller show up in this error.
		return this.mUserInfo;
	}
   
	/**
	 * Method to set the String message returned by the error.
	 * @param msg A String message.
	 */
	public void setMessage(String msg) {
		this.mMessage = msg;
	}
	
	/**
	 * Method to set the integer status code returned by the error.
	 * @param code An integer status code.
	 */
	public void setStatusCode(int code) {
		this.mStatusCode = code;
	}
	
	/**
	 * Method to set the user info dictionary of the error.
	 * @param userInfo The user info dictionary.
	 */
	public void setUserInfo(Map userInfo) {
		this.mUserInfo = userInfo;
	}
	
	
	/*========================================================================================================================*/
	// Overrides
	/*========================================================================================================================*/
	@Override
    public String toString() {
		StringBuilder sb = new StringBuilder();
		// Formats as status code then message, e.g. 404 and "Not Found" give "404: Not Found". A
		// null message prints as "null".
		sb.append(mStatusCode).append(": ").append(mMessage);
        return sb.toString();
    }
	
}

package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a category's insights.
 */
public class BCCategoryInsights extends BCInsights {
	
	private String categoryID;
	private String categoryName;
	/**
	 * Raw type integer; BCCategory.BCCategoryType.getCategoryType maps anything outside 0 to 2 to
	 * UNKNOWN.
	 */
	private int categoryTypeID;
	private String teamID;
	
	// no arg constructor
	public BCCategoryInsights() {
		super();
	}
	
	//custom parcelization ctor - read in same order as written in writeToParcel()
	BCCategoryInsights(Parcel in) {
		// The parent's fields come first, then categoryID, categoryName, categoryTypeID, teamID.
		super(in);
		this.categoryID = in.readString();
		this.categoryName = in.readString();
		this.categoryTypeID = in.readInt();
		this.teamID = in.readString();
	}
	
	
	/*========================================================================================================================*/
	// Getters and Setters
	/*========================================================================================================================*/
	/**
	 * Method to get the ID of the category that these insights correspond to.
	 * @return A String for the category ID.
	 */
	public String getCategoryID() {
		return this.categoryID;
	}
	
	/**
	 * Method to get the name of the category that these insights correspond to.
	 * @return A String for the category name.
	 */
	public String getCategoryName() {
		return this.categoryName;
	}
	
	/**
	 * Method to get the integer ID of the category type that these insights correspond to.
	 * @return An integer for the category type ID.
	 */
	public int getCategoryTypeID() {
		return this.categoryTypeID;
	}
	
	/**
	 * Method to get the ID of the category's corresponding team.
	 * @return A String of the team's ID.
	 */
	public String getTeamID() {
		return this.teamID;
	}
	
	/**
	 * Method to set the category ID for this set of insights.
	 * @param id Category ID to set.
	 */
	public void setCategoryID(String id) {
		this.categoryID = id;
	}
	
	/**
	 * Method to set the category name for this set of insights.
	 * @param name Category name to set.
	 */
	public void setCategoryName(String name) {
		this.categoryName = name;
	}
	
	/**
	 * Method to set the category type ID for this set of insights.
	 * @param version Category type ID.
	 */
	public void setCategoryTypeID(int version) {
		this.categoryTypeID = version;
	}
	
	/**
	 * Method to set the team ID for this set of insights.
	 * @param teamID Team ID to set.
	 */
	public void setTeamID(String teamID) {
		this.teamID = teamID;
	}
	
	
	/*========================================================================================================================*/
    // Parcelable
    /*========================================================================================================================*/
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base-class fields are written first, ahead of the four category fields.
		super.writeToParcel(dest, flags);
		dest.writeString(this.categoryID);
		dest.writeString(this.categoryName);
		dest.writeInt(this.categoryTypeID);
		dest.writeString(this.teamID);
	}
	
	/**
	 * Parcel unmarshalling looks up CREATOR on the concrete class, so this subclass declares its
	 * own.
	 */
	public static final Parcelable.Creator<BCCategoryInsights> CREATOR = new BCCategoryInsightsCreator();


}

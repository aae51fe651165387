package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <h2>Summary</h2>
 * Class representing a category or group
 * of beacons.
 * <h2>Declaration</h2>
 * <code>public class BCCategory extends BCCategoryApi</code>
 */
public class BCCategory extends BCCategoryApi implements Parcelable {

	
	/*========================================================================================================================*/
    // Enums
    /*========================================================================================================================*/
	
	/**
	 * An enumeration representing the possible types of a category.
	 */
	public static enum BCCategoryType {
		/**
		 * The category type is unknown
		 */
		BC_CATEGORY_TYPE_UNKNOWN("Unknown", 0),
		/**
		 * The category type is valtenor created and initialized
		 */
		BC_CATEGORY_TYPE_VALTENOR("Valtenor", 1),
		/**
		 * The category type is team created
		 */
		BC_CATEGORY_TYPE_TEAM("Team", 2),
		/**
		 * These integer values are what getCategoryType maps from and what categoryTypeID stores,
		 * so keep them in step with the switch below.
		 */
		;
		
		private String mDisplayName;
		private int mValue;
		private BCCategoryType(final String displayName, final int value) {
			mDisplayName = displayName;
			mValue = value;
		}
		
		/**
		 * Get the string name of the category type.
		 * @return String name of this category type.
		 */
		public String getDisplayName() {
			return mDisplayName;
		}
		/**
		 * Get the integer value of the category type.
		 * @return int value of the category type.
		 */
		public int getValue() {
			return mValue;
		}
		
		/**
		 * Static method to get the category type for a category type int.
		 * @param categoryTypeInt The value of the category type.
		 * @return The BCCategoryType.
		 */
		public static BCCategoryType getCategoryType(int categoryTypeInt) {
			// Any integer other than 0, 1 or 2 falls through the switch and yields
			// BC_CATEGORY_TYPE_UNKNOWN, so an unrecognised value never throws.
			BCCategoryType categoryType = BCCategoryType.BC_CATEGORY_TYPE_UNKNOWN;
			
			switch(categoryTypeInt) {
				case 0:
					categoryType = BCCategoryType.BC_CATEGORY_TYPE_UNKNOWN;
					break;
				case 1:
					categoryType = BCCategoryType.BC_CATEGORY_TYPE_VALTENOR;
					break;
				case 2:
					categoryType = BCCategoryType.BC_CATEGORY_TYPE_TEAM;
					break;
			}
			return categoryType;
		}
	}

	
	/*========================================================================================================================*/
	// Properties
	/*========================================================================================================================*/
	
	private String name;
	/**
	 * Stored as the raw integer, so a value outside the enum survives a parcel round trip;
	 * getCategoryType maps it to UNKNOWN only on read.
	 */
	private int categoryTypeID;
	protected BCCustomValue[] customValues;
    
    
    /*========================================================================================================================*/
	// Constructors
    /*========================================================================================================================*/
    
    public BCCategory() {
        
    }
    
  //custom parcelization ctor - read in same order as written in writeToParcel()
  	BCCategory(Parcel in) {
  		// Read order must match writeToParcel exactly: id, name, teamID, categoryTypeID,
  		// customValues. Reordering either side shifts every later field.
  		this.id = in.readString();
  		this.name = in.readString();
  		this.teamID = in.readString();
  		this.categoryTypeID = in.readInt();
  		this.customValues = in.createTypedArray(BCCustomValue.CREATOR);
  	}
    
    
    /*========================================================================================================================*/
	// Methods
    /*========================================================================================================================*/
    
    /**
     * Method to get the name of the category to set.
     * @return The name of the category.
     */
    public String getName(){
        return this.name;
    }
    
    /**
     * Method to set the name of the category to set. This will change after setting and updating.
     * @param name The name of the category.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Method to get the integer ID of the category type.
     * @return The integer value of this category type.
     */
    public int getCategoryTypeID() {
        return this.categoryTypeID;
    }
    
    /**
     * Method to get the BC Category Type of the category.
     * @return The enumerated category type.
     */
    public BCCategory.BCCategoryType getCategoryType() {
    	return BCCategoryType.getCategoryType(this.getCategoryTypeID());
    }
    
    /**
     * Method to set the integer type ID of the category.
     * @param catTypeID The integer value of the category type.
     */
    public void setCategoryTypeID(int catTypeID){
        this.categoryTypeID = catTypeID;
    }
    
    /**
     * Method to get the custom values for this category.
     * @return BCCustomValue array for this category.
     */
    public BCCustomValue[] getCustomValues(){
        return this.customValues;
    }
    
    /**
     * Method to set the custom values for this category. This will change after calling update.
     * @param customValues The array of BCCustomValues
     */
    public void setCustomValues(BCCustomValue[] customValues) {
        this.customValues = customValues;
    }
    
    
    @Override
    public int hashCode() {
    	// Only id feeds the hash, matching equals, so categories with the same id but different
    	// names hash alike. A null id gives 31 * 1 + 0 = 31.
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + ((id == null) ? 0 : id.hashCode());
    	return result;
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	if (obj == null) {
    		return false;
    	}
    	// Exact class comparison, so a BCCategory never equals an instance of a subclass, even
    	// with the same id.
    	if (getClass() != obj.getClass()) {
    		return false;
    	}
    	BCCategory other = (BCCategory) obj;
    	// Two categories whose ids are both null compare equal.
    	if (id == null) {
    		if (other.id != null) {
    			return false;
    		}
    	} else if (!id.equals(other.id)) {
    		return false;
    	}
    	return true;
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
		// This write order is the contract read back by the Parcel constructor. The id and teamID
		// fields come from BCCategoryApi.
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.teamID);
		dest.writeInt(this.categoryTypeID);
		// writeTypedArray accepts a null array, and createTypedArray then gives back null rather
		// than an empty array.
		dest.writeTypedArray(this.customValues, flags);
	}
    
    /**
     * Parcel unmarshalling looks up a static field named CREATOR on the concrete class.
     */
    public static final Parcelable.Creator<BCCategory> CREATOR = new BCCategoryCreator();
}

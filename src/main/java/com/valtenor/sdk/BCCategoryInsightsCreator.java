/*
 * Lets Android rebuild BCCategoryInsights objects, or typed arrays of them, from a Parcel by
 * handing each Parcel to the insights parcel constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator class for BCCategoryInsights.
 */
final class BCCategoryInsightsCreator implements Parcelable.Creator<BCCategoryInsights> {
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public BCCategoryInsights createFromParcel(Parcel in) {
		// The constructor reads the parent insight fields first and then the category fields, in
		// writeToParcel order.
		return new BCCategoryInsights(in);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public BCCategoryInsights[] newArray(int size) {
		return new BCCategoryInsights[size];
	}
}

package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator class for BCCategory.
 */
final class BCCategoryCreator implements Parcelable.Creator<BCCategory> {
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public BCCategory createFromParcel(Parcel in) {
		// Rebuilds through the package-private Parcel constructor, which reads fields in
		// writeToParcel order.
		return new BCCategory(in);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public BCCategory[] newArray(int size) {
		// Returns an array of nulls of the requested size.
		return new BCCategory[size];
	}
}

package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator class for BCEvent.
 */
final class BCEventCreator implements Parcelable.Creator<BCEvent> {
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public BCEvent createFromParcel(Parcel in) {
		// Rebuilds through the package-private Parcel constructor, which reads in writeToParcel
		// order.
		return new BCEvent(in);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public BCEvent[] newArray(int size) {
		// Returns an array of nulls of the requested size.
		return new BCEvent[size];
	}
}

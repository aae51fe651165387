/*
 * Lets Android rebuild BCEddystone objects, or typed arrays of them, from a Parcel through its
 * parcel constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable Creator class for BCEddystone.
 */
final class BCEddystoneCreator implements Parcelable.Creator<BCEddystone> {

	@Override
	public BCEddystone createFromParcel(Parcel in) {
		return new BCEddystone(in);
	}

	@Override
	public BCEddystone[] newArray(int size) {
		return new BCEddystone[size];
	}

}

/*
 * Rebuilds BCAddress objects and sized BCAddress arrays from parcels, for Parcelable unpacking.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class AddressCreator implements Parcelable.Creator {
   public BCAddress newAddress(Parcel parcel) {
      return new BCAddress(parcel);
   }

   public BCAddress[] newAddressArray(int size) {
      return new BCAddress[size];
   }

   @Override
   public Object createFromParcel(Parcel parcel) {
      return this.newAddress(parcel);
   }

   @Override
   public Object[] newArray(int size) {
      // The runtime type is BCAddress[], so the Object[] result can be cast back to BCAddress[].
      return this.newAddressArray(size);
   }
}

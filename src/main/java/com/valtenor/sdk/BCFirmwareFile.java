package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result type of the OTA file download (BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE). BCBeaconApi reads it
 * from the result bundle; no field of it is read.
 */
class BCFirmwareFile implements Parcelable {

    public static final Parcelable.Creator<BCFirmwareFile> CREATOR = new Parcelable.Creator<BCFirmwareFile>() {
        @Override
        public BCFirmwareFile createFromParcel(Parcel in) {
            return new BCFirmwareFile();
        }

        @Override
        public BCFirmwareFile[] newArray(int size) {
            return new BCFirmwareFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

/*
 * A Parcelable record describing a resource: its ID, plain and secure URLs, public ID, version,
 * format, type, creation time and creator. Identity rests on the ID alone, because equals and
 * hashCode ignore every other field. Two resources with the same ID but different URLs therefore
 * compare equal and hash alike. The one constructor is package-private and reads the fields from a
 * Parcel in the same order writeToParcel writes them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCResource implements Parcelable {

    private String id;
    private String url;
    private String secureUrl;
    private String publicID;
    private String version;
    private String format;
    private String resourceType;
    private Date createdAt;
    private String createdBy;

    /**
     * The read order must match writeToParcel exactly: seven strings, then the creation time as a
     * boxed Long or null, then the creator. Any reordering shifts every later field.
     */
    BCResource(Parcel parcel) {

        this.id = parcel.readString();
        this.url = parcel.readString();
        this.secureUrl = parcel.readString();
        this.publicID = parcel.readString();
        this.version = parcel.readString();
        this.format = parcel.readString();
        this.resourceType = parcel.readString();

        // readValue returns null when writeToParcel wrote null for a missing date, so createdAt
        // stays null instead of becoming the epoch.
        Long createdAtValue = (Long) parcel.readValue(Long.class.getClassLoader());

        if (createdAtValue != null) {
            this.createdAt = new Date(createdAtValue);
        }

        this.createdBy = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Comparing classes means an instance of a subclass never equals a plain BCResource, even
        // when the IDs match.
        if (getClass() != o.getClass())
        {
            return false;
        }

        BCResource other = (BCResource) o;

        // Two resources whose IDs are both null count as equal.
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }

        return true;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public String getFormat() {
        return this.format;
    }

    public String getPublicID() {
        return this.publicID;
    }

    public String getResourceID() {
        return this.id;
    }

    public String getResourceType() {
        return this.resourceType;
    }

    public String getSecureURL() {
        return this.secureUrl;
    }

    public String getURL() {
        return this.url;
    }

    public String getVersion() {
        return this.version;
    }

    @Override
    public int hashCode() {

        // For example, a null id gives 31 * 1 + 0 = 31, and any other id gives 31 + id.hashCode().
        // This stays consistent with equals because both use only the id.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setPublicID(String publicID) {
        this.publicID = publicID;
    }

    public void setResourceID(String resourceID) {
        this.id = resourceID;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void setSecureURL(String secureURL) {
        this.secureUrl = secureURL;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.id);
        dest.writeString(this.url);
        dest.writeString(this.secureUrl);
        dest.writeString(this.publicID);
        dest.writeString(this.version);
        dest.writeString(this.format);
        dest.writeString(this.resourceType);

        // The date is written as a millisecond Long through writeValue, so a null date survives
        // the round trip, which writeLong could not express.
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());

        dest.writeString(this.createdBy);
    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BCResource createFromParcel(Parcel parcel) {
            return new BCResource(parcel);
        }

        public BCResource[] newArray(int size) {
            return new BCResource[size];
        }
    };


}

package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Map record passed between components as a Parcelable; identity is its id alone.
 */
public class BCMap implements Parcelable {

    private String id;
    private String name;
    private String siteID;
    private BCResource mapResource;
    private Date createdAt;
    private String createdBy;
    private int mapPointCount = 0;

    private Double scaleX;
    private Double scaleY;
    private Double scaleMarkerAx;
    private Double scaleMarkerAy;
    private Double scaleMarkerBx;
    private Double scaleMarkerBy;

    public BCMap() {
    }

    /**
     * Read order must match writeToParcel field for field; reordering either side misreads every
     * later field.
     */
    BCMap(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.siteID = in.readString();
        this.mapResource = in.readParcelable(BCResource.class.getClassLoader());

        // createdAt travels as a nullable Long of epoch milliseconds, so a null date comes back
        // null.
        Long dateLong = (Long) in.readValue(Long.class.getClassLoader());
        if (dateLong != null) {
            this.createdAt = new Date(dateLong);
        }
        this.createdBy = in.readString();
        this.mapPointCount = in.readInt();

        // Scale values use readValue and writeValue so null survives the round trip, which a
        // primitive read would not allow.
        this.scaleX = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleY = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerAx = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerAy = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerBx = (Double) in.readValue(Double.class.getClassLoader());
        this.scaleMarkerBy = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * Compares id only: two maps with null ids are equal, and name, site or scale differences are
     * ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        BCMap other = (BCMap)obj;
        if(id == null) {
            if(other.id != null)
                return false;
        } else if(!id.equals(other.id))
            return false;
        return true;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getMapID() {
        return id;
    }

    public int getMapPointCount() {
        return mapPointCount;
    }

    public BCResource getMapResource() {
        return mapResource;
    }

    public String getName() {
        return name;
    }

    public Double getScaleMarkerAx() {
        return scaleMarkerAx;
    }

    public Double getScaleMarkerAy() {
        return scaleMarkerAy;
    }

    public Double getScaleMarkerBx() {
        return scaleMarkerBx;
    }

    public Double getScaleMarkerBy() {
        return scaleMarkerBy;
    }

    public Double getScaleX() {
        return scaleX;
    }

    public Double getScaleY() {
        return scaleY;
    }

    public String getSiteID() {
        return siteID;
    }

    @Override
    public int hashCode() {
        // Uses id only, matching equals; a null id gives 1 * 31 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Sets the {@link Date} when the map was created
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Sets the user that created this map
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Sets the unique identifier for this map
     */
    public void setMapID(String mapID) {
        this.id = mapID;
    }

    /**
     * Sets the amount of map points on this map
     */
    public void setMapPointCount(int mapPointCount) {
        this.mapPointCount = mapPointCount;
    }

    /**
     * Sets the map image resource
     */
    public void setMapResource(BCResource mapResource) {
        this.mapResource = mapResource;
    }

    /**
     * Sets the name of the map
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the x position of the first scale marker on the map.
     */

    public void setScaleMarkerAx(Double scaleMarkerAx) {
        this.scaleMarkerAx = scaleMarkerAx;
    }

    /**
     * Sets the y position of the first scale marker on the map.
     */

    public void setScaleMarkerAy(Double scaleMarkerAy) {
        this.scaleMarkerAy = scaleMarkerAy;
    }

    /**
     * Sets the x position of the second scale marker on the map.
     */
    public void setScaleMarkerBx(Double scaleMarkerBx) {
        this.scaleMarkerBx = scaleMarkerBx;
    }

    /**
     * Sets the y position of the second scale marker on the map.
     */
    public void setScaleMarkerBy(Double scaleMarkerBy) {
        this.scaleMarkerBy = scaleMarkerBy;
    }

    /**
     * Sets the x scale value of the map.
     */
    public void setScaleX(Double scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * Sets the y scale value of the map.
     */
    public void setScaleY(Double scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * Sets the identifier of the site this map belongs to
     */
    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.siteID);
        // A null resource is written as a null marker and reads back as null.
        dest.writeParcelable(this.mapResource, flags);
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        dest.writeString(this.createdBy);
        dest.writeInt(this.mapPointCount);

        dest.writeValue(this.scaleX);
        dest.writeValue(this.scaleY);
        dest.writeValue(this.scaleMarkerAx);
        dest.writeValue(this.scaleMarkerAy);
        dest.writeValue(this.scaleMarkerBx);
        dest.writeValue(this.scaleMarkerBy);
    }

    /**
     * Android looks this field up by the name CREATOR when unparcelling.
     */
    public static final Parcelable.Creator CREATOR = new MapCreator();
}

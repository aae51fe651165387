/*
 * Represents a point on a map, with its own id, the owning map's id and name, a BCPoint position
 * and a last-modified time. It crosses process boundaries as a Parcelable: writeToParcel and the
 * Parcel constructor must read and write the same fields in the same order. Equality and hashing
 * use only the map point id, so points with the same id count as equal in sets and maps whatever
 * their position. copy builds a new instance field by field through the setters, copying the
 * position via BCPoint.copy.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCMapPoint implements Parcelable {

    private String id;
    private String mapID;
    private String mapName;
    private Date modifiedAt;
    private BCPoint point;

    public BCMapPoint() {
    }

    /**
     * Read order must match writeToParcel exactly: id, mapID, mapName, point, then modifiedAt.
     */
    BCMapPoint(Parcel in) {
        this.id = in.readString();
        this.mapID = in.readString();
        this.mapName = in.readString();
        this.point = in.readParcelable(BCPoint.class.getClassLoader());

        // A null written by writeToParcel reads back as null, leaving modifiedAt unset.
        Long modifiedAtLong = (Long) in.readValue(Long.class.getClassLoader());
        if (modifiedAtLong != null) {
            this.modifiedAt = new Date(modifiedAtLong);
        }
    }

    public BCMapPoint copy() {
        BCMapPoint mapPoint = new BCMapPoint();
        mapPoint.setMapPointID(this.getMapPointID());
        mapPoint.setMapID(this.getMapID());
        // Throws NullPointerException when point is null; the modifiedAt Date is shared with the
        // original, not copied.
        mapPoint.setPoint(this.getPoint().copy());
        mapPoint.setModifiedAt(this.getModifiedAt());
        mapPoint.setMapName(this.getMapName());
        return mapPoint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(mapID);
        dest.writeString(mapName);

        dest.writeParcelable(point, flags);
        // Written as epoch milliseconds through writeValue so that an absent date survives the
        // round trip as null.
        dest.writeValue(this.modifiedAt == null ? null : this.modifiedAt.getTime());
    }

    @Override
    public boolean equals(Object obj) {
        // Only id is compared; two map points with null ids are equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCMapPoint other = (BCMapPoint) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public String getMapID() {
        return mapID;
    }

    public String getMapName() {
        return mapName;
    }

    public String getMapPointID() {
        return id;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public BCPoint getPoint() {
        return point;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 31 * 1 plus the id hash, or just 31 for a null id, which matches equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Set the map unique identifier that belongs to this map point.
     */
    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    /**
     * Set the map name that belongs to this map point.
     */
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    /**
     * Sets the map point unique identifier
     */
    public void setMapPointID(String id) {
        this.id = id;
    }

    /**
     * Sets the {Date} when the map point was last modified
     */
    public void setModifiedAt(Date modified) {
        this.modifiedAt = modified;
    }

    /**
     * Sets the {@link BCPoint} for the map point
     */

    public void setPoint(BCPoint point) {
        this.point = point;
    }

    /**
     * The creator used by the platform to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new MapPointCreator();
}

/*
 * Holds one site's fields and keeps them consistent across threads and Android parcels. Each site
 * field is volatile and guarded by its own lock object. Every getter and setter is therefore
 * atomic for its one field, but no lock covers several fields at once. copy() builds a separate
 * site by reading each field through its getter. copyApiPropertiesFromSite overwrites the local
 * fields from a server response and marks the site synced when it ends up with an id. The Parcel
 * constructor and writeToParcel move the same fields, including inherited cache fields, in one
 * fixed order; BCSiteInternalCreator calls that constructor.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class BCSiteInternal extends BCSiteApi implements Parcelable, BCSite {

    //region Properties
    private volatile String name;
    private volatile int beaconCount;
    private volatile BCSiteAccessType siteAccessType;
    private volatile Date createdAt;
    private volatile Date modifiedAt;
    private volatile Date syncedAt;
    private volatile Date cachedAt;
    private volatile String notes;
    private volatile BCAddress address;
    private volatile BCMap[] maps;
    //endregion

    //region Members
    private final Object mNameLock = new Object();
    private final Object mBeaconCountLock = new Object();
    private final Object mSiteAccessTypeLock = new Object();
    private final Object mCreatedAtLock = new Object();
    private final Object mModifiedAtLock = new Object();
    private final Object mSyncedAtLock = new Object();
    private final Object mCachedAtLock = new Object();
    private final Object mSyncStatusLock = new Object();
    private final Object mNotesLock = new Object();
    private final Object mAddressLock = new Object();
    private final Object mMapsLock = new Object();

    /**
     * Unlike the other site fields, syncStatus is protected, and both constructors assign it
     * directly instead of going through mSyncStatusLock.
     */
    protected volatile BCBeacon.BCSyncStatus syncStatus;
    //endregion

    public BCSiteInternal() {
        super();

        // A new site starts as not synced, with no beacons counted and none cached;
        // mNumberOfBeaconsCached is inherited from BCSiteApi.
        syncStatus = BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
        beaconCount = 0;
        mNumberOfBeaconsCached = 0;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries no file descriptors.
        return 0;
    }

    public String description() {
        return this.getName();
    }

    /**
     * Identity is the inherited id alone. Two sites with the same id are equal whatever their
     * names, two sites with null ids are equal, and a null id never equals a non-null one. The
     * getClass comparison rejects any other type, including other BCSite implementations.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCSiteInternal other = (BCSiteInternal) obj;
        if (this.id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String getName() {
        synchronized (mNameLock) {
            return name;
        }
    }

    @Override
    public int getBeaconCount() {
        synchronized (mBeaconCountLock) {
            return beaconCount;
        }
    }

    @Override
    public BCSiteAccessType getSiteAccessType() {
        synchronized (mSiteAccessTypeLock) {
            return siteAccessType;
        }
    }

    @Override
    public Date getCreatedAt() {
        synchronized (mCreatedAtLock) {
            return createdAt;
        }
    }

    @Override
    public Date getModifiedAt() {
        synchronized (mModifiedAtLock) {
            return modifiedAt;
        }
    }

    /**
     * @return The location of the site's address, or null if the site has no address
     */
    @Override
    public Location getLocation() {
        // The address is read once, under its lock. Null is returned when
        // the site has no address.
        BCAddress currentAddress = getAddress();
        return currentAddress != null ? currentAddress.getLocation() : null;
    }

    @Override
    public Date getSyncedAt() {
        synchronized (mSyncedAtLock) {
            return syncedAt;
        }
    }

    @Override
    public Date getCachedAt() {
        synchronized (mCachedAtLock) {
            return cachedAt;
        }
    }

    @Override
    public BCBeacon.BCSyncStatus getSyncStatus() {
        synchronized (mSyncStatusLock) {
            return syncStatus;
        }
    }

    @Override
    public String getNotes() {
        synchronized (mNotesLock) {
            return notes;
        }
    }

    @Override
    public BCAddress getAddress() {
        synchronized (mAddressLock) {
            return address;
        }
    }

    @Override
    public BCMap[] getMaps() {
        synchronized (mMapsLock) {
            return maps;
        }
    }

    /**
     * Matches equals by hashing only the id: a null id gives 31 * 1 + 0 = 31, and any other id
     * gives 31 + id.hashCode().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((this.id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean isSyncedOrRestored() {
        // True for both the synced and restored states; any other status, including not synced,
        // gives false.
        return getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED;
    }

    @Override
    public void setAddress(BCAddress address) {
        synchronized (mAddressLock) {
            this.address = address;
        }
    }

    @Override
    public void setBeaconCount(int beaconCount) {
        synchronized (mBeaconCountLock) {
            this.beaconCount = beaconCount;
        }
    }

// clone functions 

    @Override
    public BCSiteInternal copy() {
        // The copy starts with the no-arg constructor's defaults, and every value below overwrites
        // them. Each getter takes only its own lock, so the copy is gathered field by field rather
        // than as a single snapshot.
        BCSiteInternal copy = new BCSiteInternal();

        copy.setSiteID(this.getSiteID());
        copy.setName(this.getName());
        copy.setNotes(this.getNotes());
        // The address and the dates are passed by reference, so the copy shares those objects with
        // this site.
        copy.setAddress(this.getAddress());
        copy.setSiteAccessType(this.getSiteAccessType());
        if (this.getCustomValues() != null) {
            copy.setCustomValues(this.getCustomValues().clone());
        }
        // Cloning gives the copy its own array instance, but the BCMap elements inside are still
        // shared; a null array is left unset on the copy.
        if (this.getMaps() != null) {
            copy.setMaps(this.getMaps().clone());
        }
        copy.setCreatedAt(this.getCreatedAt());
        copy.setModifiedAt(this.getModifiedAt());

        copy.setBeaconCount(this.getBeaconCount());
        copy.setTeamID(this.getTeamID());
        copy.setCachedAt(this.getCachedAt());
        copy.setSyncedAt(this.getSyncedAt());
        copy.setSyncStatus(this.getSyncStatus());
        copy.setCachedCategoriesAt(this.getCachedCategoriesAt());
        if (this.getCachedCategories() != null) {
            // The cached categories come back as a list and are turned into a BCCategory array,
            // sized to the list, before being handed over.
            copy.setCachedCategories(this.getCachedCategories().toArray(new BCCategory[this.getCachedCategories().size()]).clone());
        }
        copy.setCachedBeaconsAt(this.getCachedBeaconsAt());
        copy.setNumberOfBeaconsCached(this.getNumberOfBeaconsCached());

        return copy;
    }

    @Override
    public List<BCBeaconInternal> getCachedBeacons() {
        // Returns a new list holding the same beacons, so callers can add or remove entries
        // without changing the collection the superclass returned.
        return new ArrayList<BCBeaconInternal>(super.getCachedBeacons());
    }

    /**
     * Overwrites this site's server-side fields with those from a response. The response's syncedAt
     * and syncStatus are copied first, then replaced by now and synced when the site has an id.
     */
    public void copyApiPropertiesFromSite(BCSiteInternal response) {
        this.setSiteID(response.getSiteID());
        this.setSyncedAt(response.getSyncedAt());
        this.setSyncStatus(response.getSyncStatus());

        // Tests the id that was just copied from the response. For example, a response with id
        // "s1" and a not-synced status leaves this site synced, with syncedAt set to now. A blank
        // id keeps the response's own syncedAt and status.
        if (!StringUtils.isBlank(this.getSiteID())) {
            this.setSyncedAt(new Date());
            this.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        }

        // The remaining values are taken as references, so afterwards this site and the response
        // share the same address, maps, custom values and dates.
        this.setName(response.getName());
        this.setTeamID(response.getTeamID());
        this.setSiteAccessType(response.getSiteAccessType());
        this.setAddress(response.getAddress());
        this.setMaps(response.getMaps());
        this.setCustomValues(response.getCustomValues());
        this.setNotes(response.getNotes());
        this.setBeaconCount(response.getBeaconCount());

        this.setCreatedAt(response.getCreatedAt());
        this.setModifiedAt(response.getModifiedAt());

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * makes every later read land on the wrong value. Fields are assigned directly, bypassing the
     * setters and their locks.
     */
    BCSiteInternal(Parcel in) {
        id = in.readString();
        name = in.readString();
        teamID = in.readString();
        beaconCount = in.readInt();

        siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());
        // Dates travel as nullable Long milliseconds. writeValue(null) is read back as null, so a
        // missing date stays null instead of becoming the epoch.
        Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpCreatedAt != null) {
            this.createdAt = new Date(tmpCreatedAt);
        }
        Long tmpModifiedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpModifiedAt != null) {
            this.modifiedAt = new Date(tmpModifiedAt);
        }
        Long tmpSyncedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpSyncedAt != null) {
            this.syncedAt = new Date(tmpSyncedAt);
        }
        Long tmpCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpCachedAt != null) {
            this.cachedAt = new Date(tmpCachedAt);
        }
        // The enum was written with writeSerializable, so it is read back as the same constant.
        this.syncStatus = (BCBeacon.BCSyncStatus) in.readSerializable();
        notes = in.readString();

        address = in.readParcelable(BCAddress.class.getClassLoader());
        // A null maps array round-trips as null, since writeTypedArray marks it and
        // createTypedArray returns null for that mark.
        maps = (BCMap[]) in.createTypedArray(BCMap.CREATOR);
        // Inherited cache state follows the site fields: the cached beacon count and time, then
        // the categories and their time, then the custom values.
        mNumberOfBeaconsCached = in.readInt();
        Long tmpCachedBeaconsAt = (Long) in.readValue(Long.class.getClassLoader());
        if (tmpCachedBeaconsAt != null) {
            this.cachedBeaconsAt = new Date(tmpCachedBeaconsAt);
        }
        cachedCategories = in.createTypedArray(BCCategory.CREATOR);
        Long cachedCategoriesAtMillis = (Long) in.readValue(Long.class.getClassLoader());
        if (cachedCategoriesAtMillis != null) {
            this.cachedCategoriesAt = new Date(cachedCategoriesAtMillis);
        }

        customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay in step with the Parcel constructor: the four site dates come
        // before syncStatus, and the inherited cache dates come after the maps.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(teamID);
        dest.writeInt(beaconCount);
        dest.writeParcelable(siteAccessType, flags);
        dest.writeValue(createdAt == null ? null : createdAt.getTime());
        dest.writeValue(modifiedAt == null ? null : modifiedAt.getTime());
        dest.writeValue(syncedAt == null ? null : syncedAt.getTime());
        dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
        dest.writeSerializable(syncStatus);
        dest.writeString(notes);

        dest.writeParcelable(address, flags);
        dest.writeTypedArray(maps, flags);
        dest.writeInt(mNumberOfBeaconsCached);
        dest.writeValue(cachedBeaconsAt == null ? null : cachedBeaconsAt.getTime());
        dest.writeTypedArray(cachedCategories, flags);
        dest.writeValue(cachedCategoriesAt == null ? null : cachedCategoriesAt.getTime());
        dest.writeTypedArray(customValues, flags);
    }

    /**
     * Android looks up this field by name through reflection when unparceling, so it must stay
     * public, static and named CREATOR; it hands the work to BCSiteInternalCreator.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new BCSiteInternalCreator();

    @Override
    public void setName(String name) {
        synchronized (mNameLock) {
            this.name = name;
        }
    }

    @Override
    public void setNotes(String notes) {
        synchronized (mNotesLock) {
            this.notes = notes;
        }
    }

    @Override
    public void setSiteAccessType(BCSiteAccessType siteAccessType) {
        synchronized (mSiteAccessTypeLock) {
            this.siteAccessType = siteAccessType;
        }
    }

    /**
     * Stores the caller's array itself, so later changes to its elements show through getMaps.
     */
    public void setMaps(BCMap[] maps) {
        synchronized (mMapsLock) {
            this.maps = maps;
        }
    }

    /**
     * copyApiPropertiesFromSite also calls this to mark a site synced once it has an id.
     */
    public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus) {
        synchronized (mSyncStatusLock) {
            this.syncStatus = syncStatus;
        }
    }

    public void setCreatedAt(Date createdAt) {
        synchronized (mCreatedAtLock) {
            this.createdAt = createdAt;
        }
    }

    public void setModifiedAt(Date modifiedAt) {
        synchronized (mModifiedAtLock) {
            this.modifiedAt = modifiedAt;
        }
    }

    public void setSyncedAt(Date syncedAt) {
        synchronized (mSyncedAtLock) {
            this.syncedAt = syncedAt;
        }
    }

    public void setCachedAt(Date cachedAt) {
        synchronized (mCachedAtLock) {
            this.cachedAt = cachedAt;
        }
    }
}

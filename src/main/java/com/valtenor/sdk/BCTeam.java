/*
 * Holds a team's profile (name, owner, role, creation time), its counts, and the most recently
 * loaded alerts and beacon regions. It also carries this state across Android Parcels, together
 * with cache arrays, cache sizes and cache timestamps kept in fields inherited from BCTeamApi. The
 * Parcel constructor and writeToParcel form a strict pair: the constructor must read every value
 * in exactly the order writeToParcel writes it, so adding or moving a field means changing both.
 * Identity in equals and hashCode rests on id alone. The alert and beacon-region arrays are
 * volatile and reached through synchronized accessors, while every other field is plain.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Team specific information, used for cloud services involving teams
 */
public class BCTeam extends BCTeamApi implements Parcelable
{

    /**
     * Starts the five counts at 0, so a freshly built team reports zero rather than null; a team
     * read from a Parcel instead gets whatever was written, null included.
     */
    public BCTeam()
    {
        this.siteCount = 0;
        this.appCount = 0;
        this.teammateCount = 0;
        this.beaconCount = 0;
        this.categoryCount  = 0;
    }

    // NON-API

    BCTeam(Parcel in) {

        // Each read here matches the write at the same position in writeToParcel; a single
        // mismatch shifts every later read onto the wrong value.
        this.id = in.readString();
        this.name = in.readString();
        this.owner = in.readParcelable(BCPerson.class.getClassLoader());
        this.teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        // Counts come back through readValue, so a null written by writeValue returns as null
        // rather than 0.
        this.siteCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.appCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.teammateCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.beaconCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.categoryCount = (Integer) in.readValue(Integer.class.getClassLoader());
        // Dates travel as epoch milliseconds boxed in a Long, or as null; on null the field is
        // left as it is, so a team whose createdAt was never set keeps it null after the round
        // trip.
        Long createdAt = (Long) in.readValue(Long.class.getClassLoader());
        if (createdAt != null) this.createdAt = new Date(createdAt);
        // createTypedArray rebuilds each element through the given CREATOR, so this position must
        // hold an array written with writeTypedArray.
        this.recentAlerts = (BCAlert[]) in.createTypedArray(BCAlert.CREATOR);
        this.beaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);
        // Cached apps are rebuilt with BCAppInternal.CREATOR and the result is cast to BCApp[];
        // this pairs with the writeTypedArray of mCachedApps at the same position.
        this.mCachedApps = (BCApp[]) in.createTypedArray(BCAppInternal.CREATOR);
        Long appsCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (appsCachedAt != null) this.mCachedAppsAt = new Date(appsCachedAt);
        this.mCachedTeammates = (BCTeammate[]) in.createTypedArray(BCTeammate.CREATOR);
        Long teammatesCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (teammatesCachedAt != null) this.mCachedTeammatesAt = new Date(teammatesCachedAt);
        // For sites, only the number cached crosses the Parcel, not an array, and it is followed
        // by the time of that cache; beacons below follow the same pattern.
        this.mNumberOfSitesCached = (Integer) in.readValue(Integer.class.getClassLoader());
        Long sitesCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (sitesCachedAt != null) this.mCachedSitesAt = new Date(sitesCachedAt);
        this.mCachedBeaconRegions = in.createTypedArray(BCBeaconRegion.CREATOR);
        Long beaconRegionsCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (beaconRegionsCachedAt != null) this.mCachedBeaconRegionsAt = new Date(beaconRegionsCachedAt);
        this.mCachedCategories = in.createTypedArray(BCCategory.CREATOR);
        Long categoriesCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (categoriesCachedAt != null) this.mCachedCategoriesAt = new Date(categoriesCachedAt);

        this.mNumberOfBeaconsCached = (Integer) in.readValue(Integer.class.getClassLoader());
        
        Long beaconsCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (beaconsCachedAt != null) this.mCachedBeaconsAt = new Date(beaconsCachedAt);
        
        // The team-invite array and its timestamp are the last two values, matching the final two
        // writes.
        this.mCachedTeamInvites = (BCTeamInvite[]) in.createTypedArray(BCTeamInvite.CREATOR);
        
        Long teamInvitesCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        if (teamInvitesCachedAt != null) this.mCachedTeamInvitesAt = new Date(teamInvitesCachedAt);
        
    }

    /**
     * Volatile gives other threads the latest assigned array, and the synchronized getters and
     * setters serialize access. The arrays themselves are handed out and stored by reference.
     */
    private volatile BCAlert[] recentAlerts;
    private volatile BCBeaconRegion[] beaconRegions;

    private String name;
    private BCPerson owner;
    private BCTeamRole teamRole;
    /**
     * Counts are boxed, so they can be null, for example after a Parcel round trip of a team whose
     * count was set to null.
     */
    private Integer appCount;
    private Integer teammateCount;
    private Integer categoryCount;
    private Integer beaconCount;
    private Date createdAt;

    public Integer getAppCount() {
        return appCount;
    }

    public Integer getBeaconCount() {
        return beaconCount;
    }

    public synchronized BCBeaconRegion[] getBeaconRegions() {
        return beaconRegions;
    }

    public Integer getCategoryCount() {
        return categoryCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getName() {
        return name;
    }

    public BCPerson getOwner() {
        return owner;
    }

    public synchronized BCAlert[] getRecentAlerts() {
        return recentAlerts;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public Integer getTeammateCount() {
        return teammateCount;
    }

    public void setAppCount(Integer appCount) {
        this.appCount = appCount;
    }

    public void setBeaconCount(Integer beaconCount) {
        this.beaconCount = beaconCount;
    }

    public synchronized void setBeaconRegions(BCBeaconRegion[] beaconRegions) {
        this.beaconRegions = beaconRegions;
    }

    public void setCategoryCount(Integer categoryCount) {
        this.categoryCount = categoryCount;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(BCPerson owner) {
        this.owner = owner;
    }

    public synchronized void setRecentAlerts(BCAlert[] recentAlerts) {
        this.recentAlerts = recentAlerts;
    }

    public void setTeamRole(BCTeamRole teamRole) {
        this.teamRole = teamRole;
    }

    public void setTeammateCount(Integer teammateCount) {
        this.teammateCount = teammateCount;
    }

    /**
     * Uses id only, matching equals: the result is 31 * 1 + id.hashCode(), or 31 when id is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance with the same id is not equal.
        if (getClass() != obj.getClass())
            return false;
        BCTeamApi other = (BCTeam) obj;
        // Two teams whose ids are both null count as equal.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the flattened team contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // This write order is the Parcel format, and the Parcel constructor reads it back in the
        // same sequence.
        out.writeString(this.id);
        out.writeString(this.name);
        // Owner and role are nested Parcelables, read back with readParcelable and their own class
        // loaders.
        out.writeParcelable(this.owner, flags);
        out.writeParcelable(this.teamRole, flags);
        out.writeValue(this.siteCount);
        out.writeValue(this.appCount);
        out.writeValue(this.teammateCount);
        out.writeValue(this.beaconCount);
        out.writeValue(this.categoryCount);
        // A missing date is written as a null value rather than as 0 milliseconds, so it reads
        // back as null instead of as the epoch.
        out.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        out.writeTypedArray(this.recentAlerts, flags);
        out.writeTypedArray(this.beaconRegions, flags);
        out.writeTypedArray(this.mCachedApps, flags);
        out.writeValue(this.mCachedAppsAt == null ? null : this.mCachedAppsAt.getTime());
        out.writeTypedArray(this.mCachedTeammates, flags);
        out.writeValue(this.mCachedTeammatesAt == null ? null : this.mCachedTeammatesAt.getTime());
        out.writeValue(this.mNumberOfSitesCached);
        out.writeValue(this.mCachedSitesAt == null ? null : this.mCachedSitesAt.getTime());
        out.writeTypedArray(this.mCachedBeaconRegions, flags);
        out.writeValue(this.mCachedBeaconRegionsAt == null ? null : this.mCachedBeaconRegionsAt.getTime());
        out.writeTypedArray(this.mCachedCategories, flags);
        out.writeValue(this.mCachedCategoriesAt == null ? null : this.mCachedCategoriesAt.getTime());
        out.writeValue(this.mNumberOfBeaconsCached);
        out.writeValue(this.mCachedBeaconsAt == null ? null : this.mCachedBeaconsAt.getTime());
        out.writeTypedArray(this.mCachedTeamInvites, flags);
        out.writeValue(this.mCachedTeamInvitesAt == null ? null : this.mCachedTeamInvitesAt.getTime());
        
    }

    /**
     * Raw creator implemented by TeamCreator.
     */
    public static final Parcelable.Creator CREATOR = new TeamCreator();
}

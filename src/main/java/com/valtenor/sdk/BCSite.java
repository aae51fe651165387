/*
 * A contract for a site record that can travel in a Parcel. It covers the site's ID, team, name,
 * notes, address, location, maps, custom values, access type and sync timestamps. It also declares
 * calls that load beacons and categories or update the site, reporting through a BCSiteCallback.
 * BCSiteState records whether a site has been entered, exited or is not yet known.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public interface BCSite extends Parcelable {

    BCSite copy();

    BCAddress getAddress();

    int getBeaconCount();

    /**
     * Results arrive through the callback rather than as a return value. forceRefresh is passed
     * through for the implementation to act on.
     */
    void getBeacons(boolean forceRefresh, BCSiteCallback callback);

    Date getCachedAt();

    List getCachedBeacons();

    void getCategories(boolean forceRefresh, BCSiteCallback callback);

    Date getCreatedAt();

    BCCustomValue[] getCustomValues();

    Location getLocation();

    BCMap[] getMaps();

    Date getModifiedAt();

    String getName();

    String getNotes();

    BCSiteAccessType getSiteAccessType();

    String getSiteID();

    BCBeacon.BCSyncStatus getSyncStatus();

    Date getSyncedAt();

    String getTeamID();

    boolean isSyncedOrRestored();

    void setAddress(BCAddress address);

    void setBeaconCount(int count);

    void setCustomValues(BCCustomValue[] customValues);

    void setName(String name);

    void setNotes(String notes);

    void setSiteAccessType(BCSiteAccessType siteAccessType);

    void setSiteID(String siteID);

    void setTeamID(String teamID);

    void updateSite(BCSite site, BCSiteCallback callback);

    public enum BCSiteState {

        BC_SITE_STATE_UNKNOWN ("Unknown"),
        BC_SITE_STATE_INSIDE ("Inside"),
        BC_SITE_STATE_OUTSIDE ("Outside");

        private String mDisplayName;

        BCSiteState(String displayName) {
            mDisplayName = displayName;
        }

        /**
         * The localized argument is not read; each constant returns the fixed display text it was
         * built with.
         */
        public String getDisplayName(boolean localized) {
            return mDisplayName;
        }

    }
}

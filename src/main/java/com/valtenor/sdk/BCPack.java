package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Packs are collections of beacons associated with the pack's claim code.
 */
public class BCPack implements Parcelable {
	/**
	 * Only id, beacons, claimCode, claimedBy, team, site and app travel through a parcel;
	 * claimedAt, beaconIDs and the cache date come back null.
	 */
	private String id;
	private BCPerson claimedBy;
	private Date claimedAt;
	private BCBeaconInternal[] beacons;
	private BCTeam team;
	private BCSiteInternal site;
	private BCAppInternal app;
	private String[] beaconIDs;
	private String claimCode;
	private Date mCachedBeaconsAt;
    /**
     * Holds the callback from the latest getBeacons(boolean, BCPackCallback) call. The operation
     * callback reads it when the request finishes, so a newer call redirects an older request's
     * result.
     */
    BCPackCallback mPackCallback;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing only one side shifts
	 * every later field.
	 */
	protected BCPack(Parcel in) {
		id = in.readString();
		beacons = (BCBeaconInternal[]) in.createTypedArray(BCBeaconInternal.CREATOR);
		claimCode = in.readString();
		claimedBy = in.readParcelable(BCPerson.class.getClassLoader());
		team = in.readParcelable(BCTeam.class.getClassLoader());
		site = in.readParcelable(BCSiteInternal.class.getClassLoader());
		app = in.readParcelable(BCAppInternal.class.getClassLoader());
	}
	
	/**
	 * There is no time-based expiry here. The cache counts as expired only while beacons has never
	 * been set.
	 */
	private boolean hasBeaconsCacheExpired() {
		return beacons == null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Gets the BCApp containing this BCPack.
	 * <p>
	 * The app that contains this pack or null if not set
	 */
	public BCApp getApp() {
		return app;
	}

	/**
	 * Gets the beaconIDs that are included in this pack.
	 * <p>
	 * The beaconIDs that are included in this pack or an empty list if not set
	 */
	public List getBeaconIDs() {
		// Arrays.asList returns a fixed-size view over the stored array, so set() changes this
		// pack and add or remove throw.
		if (beaconIDs == null)
			return new ArrayList();
		
		return Arrays.asList(beaconIDs);
	}

	/**
	 * Gets the BCBeacons that are included in this pack.
     *
	 * <p>
     * For async retrieval of beacons {@link #getBeacons(boolean, BCPackCallback)}
     * For cached beacons use {@link #getCachedBeacons()}
	 * <p>
	 * The beacons that are included in this pack or an empty list if not set
	 */
	public List getBeacons() {
		// Returns a new list on each call, so changes to it do not reach the pack.
		if (beacons == null)
			return new ArrayList();
		List beaconsList = new ArrayList();
		for (int i = 0; i < beacons.length; i++) {
			beaconsList.add(beacons[i]);
		}
		return beaconsList;
	}

    /**
     * Gets the BCBeacons that are included in the pack asynchronously.
     * When the cache is requested and beacons are cached, the cached beacons are
     * passed to the callback; otherwise an API request is made to retrieve the beacons.
     *
     * @param   useCache    When true the cached beacons are used if available,
     *                      when false a request to the network will be made
     * @param   callback    Interface that receives the beacons contained in this pack or an error.
     *                      May be null
     */
    public void getBeacons(boolean useCache, BCPackCallback callback) {
        // Stored before branching so the asynchronous path can find the callback later through the
        // pack.
        mPackCallback = callback;
        // On the cached path the callback runs synchronously, before this method returns.
        if (useCache && !hasBeaconsCacheExpired()) {
            if (mPackCallback != null) {
                mPackCallback.onDidGetCachedBeacons(getCachedBeacons());
            }
        } else {
            CacheRequestOperation operation = new CacheRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS_IN_STARTER_PACK_WITH_CLAIM_CODE);
            operation.setEndpoint("packs/"+claimCode);
            operation.execute(new BCPackOperationCallback(this));
        }

    }

	
	/**
	 * Gets the BCBeacons that are included in this pack.
     *
     * <p>
	 * If you want to connect to the network see {@link #getBeacons(boolean, BCPackCallback)}.
	 * <p>
	 * The list of BCBeacons that are included in this pack or null if not set
	 */
    public List getCachedBeacons() {
        // Null here, unlike the empty list from getBeacons(), separates beacons never loaded from
        // a pack that loaded zero beacons.
        if (beacons == null)
            return null;
        return getBeacons();
    }
	
	/**
	 * The date and time when the beacons within this pack were cached.
	 * <p>
	 * The date and time when the beacons within this pack were cached or 
	 * null if not set
	 */
	public Date getCachedBeaconsAt() {
		return mCachedBeaconsAt;
	}
	
	/**
	 * Gets the claim code for this pack.
	 * 
	 * @return The claim code for this pack or null if not set
	 */
	public String getClaimCode() {
		return claimCode;
	}
	
	/**
	 * Gets the date that this pack was claimed by a BCTeam.
	 * <p>
	 * @return The date that this pack was claimed by a BCTeam or null if not set
	 */
	public Date getClaimedAt() {
		return claimedAt;
	}

	/**
	 * Gets the BCPerson who claimed this pack.
	 * @return The BCPerson who claimed this pack or null if not set
	 */
	public BCPerson getClaimedBy() {
		return claimedBy;
	}

	/**
	 * Gets the ID for this pack.
	 * @return The ID for this pack or null if not set
	 */
	public String getPackID() {
		return id;
	}
	
	/**
	 * Gets the BCSite containing this BCPack.
	 * @return The BCSite that contains this pack or null if not set
	 */
	public BCSite getSite() {
		return site;
	}

	/**
	 * Gets the BCTeam that claimed this pack.
	 * @return The BCTeam that claimed this pack or null if not set
	 */
	public BCTeam getTeam() {
		return team;
	}
	
	/**
	 * Sets the BCApp containing this BCPack.
	 * <p>
	 * @param app
	 *            The app containing this BCPack
	 */
	public void setApp(BCApp app) {
		// Throws ClassCastException unless app is a BCAppInternal.
		this.app = (BCAppInternal) app;
	}
	

	/**
	 * Sets the beacon ids that are included in this pack.
	 * <p>
	 * @param beaconIDs
	 *            A list of beacon ids that are included in this pack
	 */
	public void setBeaconIDs(List beaconIDs) {
		// Throws NullPointerException for a null list and ArrayStoreException if any element is
		// not a String.
		this.beaconIDs = (String[])beaconIDs.toArray(new String[beaconIDs.size()]);
	}
	

	/**
	 * Sets the beacon instances that are included in this pack.
	 * <p>
	 * @param beacons
	 *            A list of BCBeacons that are included in this pack
	 */
	public void setBeacons(List beacons) {
		// Every element must be a BCBeaconInternal, or toArray throws ArrayStoreException. Setting
		// any list, even an empty one, makes the cache count as present.
		this.beacons = (BCBeaconInternal[])beacons.toArray(new BCBeaconInternal[beacons.size()]);
	}
	

	/**
	 * Sets the date and time when the beacons within this pack were cached.
	 * <p>
	 * @param cachedBeaconsAt
	 *            The date and time when the beacons within this pack were cached
	 */
	public void setCachedBeaconsAt(Date cachedBeaconsAt) {
		mCachedBeaconsAt = cachedBeaconsAt;
	}
	

	/**
	 * Sets the claim code for this pack.
	 * <p>
	 * @param claimCode
	 *            The claim code for this pack
	 */
	public void setClaimCode(String claimCode) {
		this.claimCode = claimCode;
	}
	

	/**
	 * Sets The date that this pack was claimed by a BCTeam.
	 * <p>
	 * @param claimedAt
	 *            The date that this pack was claimed by a BCTeam
	 */
	public void setClaimedAt(Date claimedAt) {
		this.claimedAt = claimedAt;
	}
	

	/**
	 * Sets The BCPerson who claimed this pack.
	 * <p>
	 * @param claimedBy
	 *            The BCPerson who claimed this pack
	 */
	public void setClaimedBy(BCPerson claimedBy) {
		this.claimedBy = claimedBy;
	}
	

	/**
	 * Sets The ID for this pack.
	 * <p>
	 * @param packID
	 *            The ID for this pack
	 */
	public void setPackID(String packID) {
		this.id = packID;
	}
	

	/**
	 * Sets the BCSite containing this BCPack.
	 * <p>
	 * @param site
	 *            The BCSite containing this BCPack
	 */
	public void setSite(BCSite site) {
		// Throws ClassCastException unless site is a BCSiteInternal.
		this.site = (BCSiteInternal) site;
	}
	

	/**
	 * Sets The BCTeam that claimed this pack.
	 * <p>
	 * @param team
	 *            The BCTeam that claimed this pack
	 */
	public void setTeam(BCTeam team) {
		this.team = team;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeTypedArray(beacons, flags);
		out.writeString(claimCode);
		out.writeParcelable(claimedBy, flags);
		out.writeParcelable(team, flags);
		out.writeParcelable(site, flags);
		out.writeParcelable(app, flags);
	}
	
	public static final Parcelable.Creator<BCPack> CREATOR = new BCPackCreator();
}

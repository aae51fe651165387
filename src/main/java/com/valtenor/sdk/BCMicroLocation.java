/*
 * Holds a snapshot of the sites and beacons seen, with an optional Location and timestamp. Beacons
 * are held both as a flat list and as arrays keyed by site ID. The set-based constructor builds
 * both. The Parcel path carries only the sites, the per-site map and the timestamp, and
 * getBeacons() rebuilds the flat list from the map when it is null. Site queries look up a site's
 * array, then filter it by proximity and sort it by accuracy through BeaconListFilters. The
 * category, site and map-point queries all build on that lookup. Equality and hashing use the
 * timestamp alone.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCMicroLocation implements Parcelable {
    private static final String TAG = "BCMicroLocation";

    @SerializedName("sites") private BCSiteInternal[] mSites;
    @SerializedName("beacons") private List mAllBeacons;
    /**
     * Maps each site ID to a BCBeaconInternal array. The map is raw-typed, so the casts elsewhere
     * depend on that value type. Beacons without a site are stored under the key "".
     */
    @SerializedName("beaconsForSiteID") private Map mBeaconsForSiteID;

    /**
     * Neither the location nor the flat beacon list is written to a Parcel, so both are null in a
     * rebuilt copy.
     */
    private Location mLocation;
    private Date mTimestamp;

    public BCMicroLocation() {
        mBeaconsForSiteID = new ConcurrentHashMap();
    }

    /**
     * Reads in the order writeToParcel writes: sites, a Bundle of per-site lists, then the
     * timestamp. mAllBeacons stays null, so getBeacons() builds it on first use.
     */
    BCMicroLocation(Parcel source) {
        mSites = (BCSiteInternal[]) source.createTypedArray(BCSiteInternal.CREATOR);
        mBeaconsForSiteID = new ConcurrentHashMap();
        // The BCBeaconInternal class loader lets the Bundle rebuild the beacon objects inside it.
        Bundle beaconBundle = source.readBundle(BCBeaconInternal.class.getClassLoader());
        for (String key : beaconBundle.keySet()) {
            List beaconList = beaconBundle.getParcelableArrayList(key);
            mBeaconsForSiteID.put(key, beaconList.toArray(new BCBeaconInternal[beaconList.size()]));
        }

        this.mTimestamp = (Date) source.readSerializable();
    }

    public BCMicroLocation(Set<BCSite> sites, List<BCBeacon> beacons) {
        // toArray into a BCSiteInternal array throws ArrayStoreException if any site is not a
        // BCSiteInternal.
        mSites = sites.toArray(new BCSiteInternal[sites.size()]);
        // Wraps the caller's list rather than copying it, so later changes to that list are
        // visible here.
        mAllBeacons = Collections.synchronizedList(beacons);
        mBeaconsForSiteID = new ConcurrentHashMap();

        Map<String, List<BCBeaconInternal>> beaconsForSiteID = new HashMap();
        for (BCBeacon temp : beacons) {
            // Each beacon must be a BCBeaconInternal, otherwise a ClassCastException is thrown.
            BCBeaconInternal beacon = (BCBeaconInternal) temp;
            // Beacons with no site are grouped under the empty-string key.
            String key = "";

            if (beacon.getSite() != null) {
                key = beacon.getSite().getSiteID();
            }

            List<BCBeaconInternal> beaconsPerSite = beaconsForSiteID.get(key);

            if (beaconsPerSite == null) {
                beaconsPerSite = new ArrayList<>();
                beaconsForSiteID.put(key, beaconsPerSite);
            }

            beaconsPerSite.add(beacon);
        }

        // Turns each grouped list into an array and replaces mBeaconsForSiteID with the new map.
        setBeaconsForSiteID(beaconsForSiteID);
    }

    public List<BCSite> getSites() {
        if (mSites == null) {
            return null;
        }

        // The returned list is a fixed-size view backed by mSites.
        return Arrays.<BCSite>asList(mSites);
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setSites(List<BCSiteInternal> sites) {
        mSites = sites.toArray(new BCSiteInternal[sites.size()]);
    }

    public List<BCBeacon> getBeacons() {
        // Returns the list set by the constructor or by setBeacons, or the one built on an earlier
        // call.
        if (mAllBeacons != null) {
            return mAllBeacons;
        }

        if (mBeaconsForSiteID == null) {
            return new ArrayList();
        }

        // Build the combined beacon list from the per-site arrays
        mAllBeacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
        // The combined order follows the map's iteration order, not the order of the sites.
        for (BCBeacon[] beacons : (Collection<BCBeacon[]>) mBeaconsForSiteID.values()) {
            mAllBeacons.addAll(Arrays.asList(beacons));
        }

        return mAllBeacons;
    }

    /**
     * A null site raises an Exception that is rethrown unchecked. An unknown site ID or an empty
     * array yields a new empty list. Otherwise the site's beacons are filtered by proximity and
     * sorted by accuracy.
     */
    public List<BCBeacon> getBeaconsForSite(BCSite site, BCBeacon.BCProximity proximity) {
        try{
            if (site == null) {
                throw new Exception("Expected BCSite is null");
            }

            BCBeacon[] candidateBeacons = (BCBeaconInternal[]) mBeaconsForSiteID.get(site.getSiteID());
            if (candidateBeacons != null) {
                List<BCBeacon> beaconList = Arrays.asList(candidateBeacons);

                if (beaconList.size() > 0) {
                    return BeaconListFilters.sortByAccuracy(BeaconListFilters.filterByProximity(beaconList, proximity), true);
                }

            }

            return new ArrayList<>();

        }catch (Throwable ex){
            // sneakyThrow rethrows the original throwable unchanged, so callers receive the same
            // Exception, not a wrapper around it.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Builds a new HashMap on each call. Each value is a fixed-size list view over the stored
     * array.
     */
    public Map<String, List<BCBeacon>> getBeaconsForSiteID() {
        Map<String, List<BCBeacon>> retVal = new HashMap();

        for(Object entry : mBeaconsForSiteID.entrySet()) {
            Map.Entry<String, BCBeaconInternal[]> siteEntry = (Map.Entry<String , BCBeaconInternal[]>)entry;
            retVal.put(siteEntry.getKey(), Arrays.asList(siteEntry.getValue()));
        }

        return  retVal;
    }

    public void setBeacons(List<BCBeacon> beacons) {
        mAllBeacons = beacons;
    }

    /**
     * Copies each list into a new array, so later changes to the caller's lists do not reach this
     * object. mAllBeacons is not touched here.
     */
    public void setBeaconsForSiteID(Map<String, List<BCBeaconInternal>> beaconsForSiteID) {
        Map tempMap = new HashMap();
        for (Object entry : beaconsForSiteID.entrySet()) {
            Map.Entry<String, List<BCBeaconInternal>> siteEntry = (Map.Entry<String, List<BCBeaconInternal>>) entry;
            tempMap.put(siteEntry.getKey(), siteEntry.getValue().toArray(new BCBeaconInternal[siteEntry.getValue().size()]));
        }

        mBeaconsForSiteID = tempMap;
    }

    /**
     * Concatenates the categories of the filtered, sorted beacons in that order. Duplicate
     * categories are kept.
     */
    public List<BCCategory> getCategoriesForSite(BCSite site, BCBeacon.BCProximity proximity) {
        try{
            if (site == null) {
                throw new Exception("Expected BCSite is null");
            }

            List<BCBeacon> beaconList = getBeaconsForSite(site, proximity);
            if (beaconList.size() > 0) {
                List<BCCategory> categoryList = new ArrayList();

                for (BCBeacon beacon : beaconList) {
                    if (beacon.getCategories() != null && beacon.getCategories().length > 0) {
                        categoryList.addAll(Arrays.asList(beacon.getCategories()));
                    }
                }

                return categoryList;
            }
        }catch (Throwable ex){
            throw sneakyThrow(ex);
        }

        // Reached when the site has no beacons that pass the proximity filter.
        return new ArrayList<>();
    }

    /**
     * An exception for one site is logged and that site is skipped. mSites must be set, because
     * the loop itself lies outside the try.
     */
    public List<BCSite> getSitesWithBeaconsInProximity(BCBeacon.BCProximity proximity) {
        List<BCSite> sites = new ArrayList();

        for (BCSite site : this.mSites) {
            try {
                if (this.getBeaconsForSite(site, proximity).size() > 0) {
                    sites.add(site);
                }
            } catch (Exception ex) {
                BCLog.Log.e(TAG, ex.toString());
            }
        }

        return sites;
    }

    public List<BCSite> getSitesWithCategoriesInProximity(BCBeacon.BCProximity proximity) {
        List<BCSite> sites = new ArrayList();

        for (BCSite site : this.mSites) {
            try {
                if(this.getCategoriesForSite(site, proximity).size() > 0) {
                    sites.add(site);
                }
            } catch (Exception ex) {
                BCLog.Log.e(TAG, ex.toString());
            }
        }

        return sites;
    }

    /**
     * Tries IMMEDIATE beacons first and falls back to NEAR only when those give no point. Returns
     * null when neither does.
     */
    public BCMapPoint getMapPointForSite(BCSite site) {
        try{
            if (site == null) {
                throw new Exception("Expected BCSite is null");
            }

            // Determine if there are any immediate beacons for this site
            BCMapPoint mapPoint = determineMapPointForBeacons(getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE));
            // If there isn't a location determined with Immediate beacons, use Near beacons
            if (mapPoint == null) {
                mapPoint = determineMapPointForBeacons(getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_NEAR));
            }

            return mapPoint;

        }catch (Throwable ex){
            throw sneakyThrow(ex);
        }
    }

    /**
     * With no beacons the result is null, and with one beacon it is that beacon's map point, which
     * may be null. With two or more, the X and Y of the beacons that have a point are averaged.
     * For example, points (0,0) and (4,2) plus one beacon with no point give (2,1).
     */
    private BCMapPoint determineMapPointForBeacons(List<BCBeacon> beacons) {
        try{
            if (beacons == null) {
                throw new Exception("Expected List<BCBeacon> is null");
            }

            if (beacons.size() == 0) {
                return null;
            }

            if (beacons.size() == 1) {
                return beacons.get(0).getMapPoint();
            }

            double averageX = 0, averageY = 0;
            int count = 0;
            BCMapPoint firstMapPoint = null;

            for (BCBeacon beacon : beacons) {
                if (beacon.getMapPoint() != null) {
                    if (firstMapPoint == null) {
                        firstMapPoint = beacon.getMapPoint();
                    }
                    count++;
                    averageX += beacon.getMapPoint().getPoint().getX();
                    averageY += beacon.getMapPoint().getPoint().getY();
                }
            }

            if (count > 0) {
                BCMapPoint mapPoint = new BCMapPoint();
                // The map ID comes from the first beacon in the list that has a map point.
                mapPoint.setMapID(firstMapPoint.getMapID());
                mapPoint.setPoint(new BCPoint(averageX / count, averageY / count));

                return mapPoint;
            }

        }catch (Throwable ex){
            throw sneakyThrow(ex);
        }

        return null;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date _timestamp) {
        mTimestamp = _timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (sites, Bundle, timestamp) must match the Parcel constructor.
        dest.writeTypedArray(mSites, flags);

        Bundle beaconBundle = new Bundle();
        for (Object o : mBeaconsForSiteID.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            List beaconList = Arrays.asList(((BCBeaconInternal[]) e.getValue()));
            // Each array is copied into an ArrayList because the Bundle holds parcelable lists.
            beaconBundle.putParcelableArrayList(key, new ArrayList(beaconList));
        }
        dest.writeBundle(beaconBundle);

        dest.writeSerializable(this.mTimestamp);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the timestamp is hashed, which keeps hashCode consistent with equals.
        result = prime * result + ((mTimestamp == null) ? 0 : mTimestamp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Two snapshots with the same timestamp are equal even if their beacons differ, and two
        // null timestamps count as equal.
        BCMicroLocation other = (BCMicroLocation) obj;
        if (mTimestamp == null) {
            if (other.mTimestamp != null)
                return false;
        } else if (!mTimestamp.equals(other.mTimestamp))
            return false;
        return true;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public BCMicroLocation createFromParcel(Parcel in) {
            return new BCMicroLocation(in);
        }

        @Override
        public BCMicroLocation[] newArray(int size) {
            return new BCMicroLocation[size];
        }
    };

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Holds one site's identifiers along with its cached categories, beacon count, fetch timestamps
 * and custom values. It sends site requests to the server, and every result comes back through one
 * shared operation listener. Each request method first saves the caller's callback in
 * mSiteCallback. It then either answers from memory or builds an operation whose endpoint uses id
 * and teamID. The listener switches on the operation type, updates caches or team counts, and
 * calls whichever callback was saved last. Beacons themselves live in the beacon manager from
 * ServiceLocator; this class records only their count and fetch time and filters the manager's
 * list by site ID.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;
import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each field has its own lock object, so a getter and setter pair is atomic for that one field. A
 * value and its timestamp, such as cachedCategories and cachedCategoriesAt, are written under
 * separate locks, so a reader may see one updated before the other.
 */
class BCSiteApi {

    private static final String TAG = "BCSiteApi";

    // -------------------------------------------------------------------------------------------
    // region Properties
    // -------------------------------------------------------------------------------------------

    protected volatile String id;
    protected volatile String teamID;
    protected volatile Date cachedBeaconsAt;
    /**
     * Size of the beacon list from the last successful fetch; it is not recomputed when the beacon
     * manager's contents change.
     */
    protected volatile int mNumberOfBeaconsCached;
    protected volatile Date cachedCategoriesAt;
    protected volatile BCCategory[] cachedCategories;
    protected volatile BCCustomValue[] customValues;

    private final Object mSiteIDLock = new Object();
    private final Object mTeamIDLock = new Object();
    private final Object mCachedBeaconsAtLock = new Object();
    private final Object mNumberOfBeaconsCachedLock = new Object();
    private final Object mCachedCategoriesAtLock = new Object();
    private final Object mCachedCategoriesLock = new Object();
    private final Object mCustomValuesLock = new Object();

    /**
     * Every request method replaces this, so when two requests overlap, the results of both go to
     * the callback of the later one.
     */
    protected transient BCSiteCallback mSiteCallback;

    Date mEndDate;                         // site insights
    BCTeam mFromTeam;                      // switching teams
    BCTeam mToTeam;                        // switching teams
    Long mDuration;                        // site insights
    BCInsights.BCInsightsPeriod mPeriod;   // site insights

    /**
     * Shared by every operation this class starts. Each branch copies mSiteCallback into a local
     * before the null check, so a concurrent reassignment cannot leave the check and the call
     * looking at different objects. Operation types not matched below are ignored on success.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {

        @Override
        public void onOperationSucceeded(BCOperation operation, Bundle result) {

            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE) {

                BCSiteCallback siteCallback = mSiteCallback;
                if (siteCallback != null) {
                    siteCallback.onDidUpdateSite();
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {

                // The cached array and its timestamp are set before the callback runs, so a
                // getCategories(true, ...) made from inside onDidLoadCategories is answered from
                // memory.
                List<? extends Parcelable> categories = result.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                setCachedCategories(categories.toArray(new BCCategory[categories.size()]));

                setCachedCategoriesAt(new Date());

                BCSiteCallback siteCallback = mSiteCallback;
                if (siteCallback != null) {
                    siteCallback.onDidLoadCategories(getCachedCategories());
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

                List<BCBeaconInternal> beacons = result.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (beacons != null) {

                    // The manager must receive the update before the count, category and callback
                    // steps below, because cacheSiteCategoriesFromCachedBeacons and
                    // getCachedBeacons both read the beacons back from the manager rather than
                    // from this list.
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler();
                    BeaconUpdateRecord beaconUpdates = new BeaconUpdateRecord();
                    beaconUpdates.setVersion(200);
                    beaconUpdates.setItems(beacons);
                    beaconUpdates.setLabel(id);
                    beaconManager.onBeaconUpdates(beaconUpdates);

                    setNumberOfBeaconsCached(beacons != null ? beacons.size() : 0);
                    setCachedBeaconsAt(new Date());

                    // Rebuilding site categories from the beacons also resets the categories cache
                    // timestamp, so after a beacon fetch getCategories(true, ...) skips its own
                    // request until that cache expires.
                    cacheSiteCategoriesFromCachedBeacons();

                    // The callback gets the manager's beacons filtered by this site ID, not the
                    // raw list from the response.
                    BCSiteCallback siteCallback = mSiteCallback;
                    if (siteCallback != null) {
                        siteCallback.onDidLoadBeacons(getCachedBeacons());
                    }

                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {

                // Reads the site under the same key that switchToTeam uses for its extras bundle.
                BCSiteInternal site = result.getParcelable("ValteNorSDK_SITE");

                // Counts change locally only after the server accepts the move. Moving from a team
                // with 5 sites to one with 2 leaves 4 and 3.
                // A count that was never set stays unset.
                if (mFromTeam.getSiteCount() != null) {
                    mFromTeam.setSiteCount(mFromTeam.getSiteCount() - 1);
                }
                if (mToTeam.getSiteCount() != null) {
                    mToTeam.setSiteCount(mToTeam.getSiteCount() + 1);
                }

                BCSiteCallback siteCallback = mSiteCallback;
                if (siteCallback != null) {
                    siteCallback.onDidSwitchToTeam(site);
                }

            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {

                // Values stored by getSiteInsightsForEndDate overwrite those in the returned
                // insights when they are non-null. Because mDuration is boxed from a long
                // parameter, it is non-null after any insights request.
                BCSiteInsights insights = result.getParcelable("ValteNorSDK_SITE_INSIGHTS");

                if (mEndDate != null) { insights.setEndDate(mEndDate); }
                if (mPeriod != null) { insights.setPeriod(mPeriod); }
                if (mDuration != null) { insights.setDuration(mDuration); }

                BCSiteCallback siteCallback = mSiteCallback;
                if (siteCallback != null) {
                    siteCallback.onDidLoadSiteInsights(insights);
                }

            }

        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle progress) {
        }

        // Failures of every operation type reach the same callback method, and no cache, count or
        // team field is changed on this path.
        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {

            BCSiteCallback siteCallback = mSiteCallback;
            if (siteCallback != null) {
                siteCallback.onDidFailWithError(error);
            }

        }

    };

    public BCSiteApi() {
    }

    // -------------------------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------------------------

    final void cacheSiteCategoriesFromCachedBeacons() {

        // Keyed by category ID, so a category shared by several beacons is kept once and the last
        // beacon seen wins. For beacons A with c1 and c2 and B with c2 and c3, three categories
        // are stored, with c2 taken from B.
        Map<String, BCCategory> siteCategories = new HashMap<>();

        List<BCBeaconInternal> beacons = getCachedBeacons();
        for (BCBeaconInternal beacon : beacons) {
            if (beacon.getCategories() != null) {
                BCCategory[] beaconCategories = beacon.getCategories();
                for (BCCategory category : beaconCategories) {
                    siteCategories.put(category.getCategoryID(), category);
                }
            }
        }

        // HashMap iteration has no fixed order, so the cached array's order is unspecified; an
        // empty beacon list stores an empty array, not null.
        setCachedCategories(siteCategories.values().toArray(new BCCategory[siteCategories.size()]));
        setCachedCategoriesAt(new Date());

    }

    // -------------------------------------------------------------------------------------------
    // region Public Methods
    // -------------------------------------------------------------------------------------------

    private void updateSite(BCSiteInternal site, BCSiteCallback siteCallback, Bundle extras) {

        // save callback
        mSiteCallback = siteCallback;

        // A JSONException is only logged: the operation is never executed and the saved callback
        // receives no call.
        try {

            // convert to JSON object
            JSONObject jsonSite = new JSONObject(GsonHolder.getGson().toJson(site, BCSiteInternal.class));

            // prepare put operation
            PutObjectsRequestOperation operation = new PutObjectsRequestOperation();
            // A non-null extras bundle is what selects the switch-to-team type, which routes
            // success to the team-count branch instead of onDidUpdateSite.
            operation.setType(extras == null ? BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE : BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM);
            // The endpoint uses only the site ID, for both a plain update and a team switch.
            operation.setEndpoint("sites/" + id);

            if (extras != null) {
                operation.setResultBundle(extras);
            }

            // update operation with put params
            operation.setRequestBody(jsonSite);

            // execute operation
            operation.execute(mOperationCallback);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }

    }

    /**
     * Fetches from the server when shouldLoadFromMemory is false or the beacon cache has expired.
     * Otherwise it answers synchronously with the manager's beacons for this site before
     * returning.
     */
    public void getBeacons(boolean shouldLoadFromMemory, BCSiteCallback siteCallback) {

        // save callback
        mSiteCallback = siteCallback;

        // check if beacons should be loaded from memory
        if (!shouldLoadFromMemory || hasBeaconsCacheExpired()) {

            // prepare get operation
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            // teamID is read at call time, so after switchToTeam the request goes under the new
            // team.
            operation.setEndpoint("teams/" + teamID + "/sites/" + id + "/beacons");

            // execute operation
            operation.execute(mOperationCallback, null);

            // Without this return the memory path below would also run, calling the callback
            // before the fetched results arrive.
            return;

        }

        // load beacons from memory
        if (mSiteCallback != null) { mSiteCallback.onDidLoadBeacons(getCachedBeacons()); }

    }

    /**
     * Reads the whole beacon manager on each call and filters by site ID, so the result follows
     * the manager's current contents rather than a list kept here.
     */
    public List<BCBeaconInternal> getCachedBeacons() {

        // get all beacons from memory
        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler();
        List<BCBeaconInternal> beacons = beaconManager.getAllBeacons();

        // filter beacons based on site id
        return BeaconListFilters.filterBySiteId(beacons, id);

    }

    public Date getCachedBeaconsAt() {
        synchronized (mCachedBeaconsAtLock) {
            return cachedBeaconsAt;
        }
    }

    public List<BCCategory> getCachedCategories() {
        synchronized (mCachedCategoriesLock) {
            if (cachedCategories == null) { return null; }
            // Arrays.asList returns a fixed-size view backed by the cached array, so set() on the
            // returned list writes into the cache, while add() or remove() throw
            // UnsupportedOperationException.
            return Arrays.asList(cachedCategories);
        }
    }

    public Date getCachedCategoriesAt() {
        synchronized (mCachedCategoriesAtLock) {
            return cachedCategoriesAt;
        }
    }

    /**
     * Same pattern as getBeacons: a request to the site's categories endpoint when loadFromMemory
     * is false or the cache has expired, otherwise an immediate callback with the cached list.
     */
    public void getCategories(boolean loadFromMemory, BCSiteCallback siteCallback) {

        // save callback
        mSiteCallback = siteCallback;

        // check if categories should be loaded from memory
        if (!loadFromMemory || hasCategoriesCacheExpired()) {

            // prepare get operation
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            operation.setEndpoint("sites/" + id + "/categories");

            // execute operation
            operation.execute(mOperationCallback, null);

            return;

        }

        // load categories from memory
        if (mSiteCallback != null) { mSiteCallback.onDidLoadCategories(getCachedCategories()); }

    }

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return customValues;
        }
    }

    public int getNumberOfBeaconsCached() {
        synchronized (mNumberOfBeaconsCachedLock) {
            return mNumberOfBeaconsCached;
        }
    }

    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return id;
        }
    }

    /**
     * Remembers endDate, period and duration so the success branch can stamp them onto the
     * returned insights. The next call overwrites them, so overlapping insights requests both use
     * the latest values.
     */
    public void getSiteInsightsForEndDate(Date endDate, BCInsightsPeriod period, long duration, BCSiteCallback siteCallback) {

        // save callback
        mSiteCallback = siteCallback;

        // prepare operation
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        CacheRequestOperation operation = new CacheRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS);
        operation.setEndpoint("teams/" + teamID + "/sites/" + id + "/insights");

        // build request params
        String endDateString = DateFormatter.format(endDate);
        // The period is sent as the integer from BCInsights.getPeriodAsInt and the duration as
        // decimal text, so a duration of 7 is sent as "7"; offset carries the value from
        // TimeZoneOffsetUtil.
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String offsetString = TimeZoneOffsetUtil.getOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offsetString);
        operation.setParams(params);

        // execute operation
        operation.execute(mOperationCallback);

    }

    public String getTeamID() {
        synchronized (mTeamIDLock) {
            return teamID;
        }
    }

    /**
     * Expiry is decided by DateUtils.isExpired on the timestamp that the beacons success branch
     * sets.
     */
    public boolean hasBeaconsCacheExpired() {
        return DateUtils.isExpired(cachedBeaconsAt);
    }

    public boolean hasCategoriesCacheExpired() {
        return DateUtils.isExpired(cachedCategoriesAt);
    }

    public void setCachedBeaconsAt(Date cachedBeaconsAt) {
        synchronized (mCachedBeaconsAtLock) {
            this.cachedBeaconsAt = cachedBeaconsAt;
        }
    }

    public void setCachedCategories(BCCategory[] cachedCategories) {
        synchronized (mCachedCategoriesLock) {
            this.cachedCategories = cachedCategories;
        }
    }

    public void setCachedCategoriesAt(Date cachedCategoriesAt) {
        synchronized (mCachedCategoriesAtLock) {
            this.cachedCategoriesAt = cachedCategoriesAt;
        }
    }

    public void setCustomValues(BCCustomValue[] customValues) {
        synchronized (mCustomValuesLock) {
            this.customValues = customValues;
        }
    }

    public void setNumberOfBeaconsCached(int numberOfBeaconsCached) {
        synchronized (mNumberOfBeaconsCachedLock) {
            this.mNumberOfBeaconsCached = numberOfBeaconsCached;
        }
    }

    public void setSiteID(String siteID) {
        synchronized (mSiteIDLock) {
            this.id = siteID;
        }
    }

    public void setTeamID(String teamID) {
        synchronized (mTeamIDLock) {
            this.teamID = teamID;
        }
    }

    /**
     * The source team is looked up with the current teamID before teamID is replaced, so those two
     * steps must stay in this order. The local teamID changes at once while the request is
     * pending, and the site counts change only on success.
     */
    public void switchToTeam(BCSiteInternal site, BCTeam toTeam, BCSiteCallback siteCallback) {

        // (stores from team)
        mFromTeam = ServiceLocator.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(teamID);

        // (stores to team)
        mToTeam = toTeam;

        // update local team id to the new team id
        teamID = toTeam.getTeamID();

        // The bundle both marks the request as a team switch in updateSite and carries the site
        // under the key the success branch reads.
        Bundle extras = new Bundle();
        extras.putParcelable("ValteNorSDK_SITE", site);

        // switch team update site procedure
        updateSite(site, siteCallback, extras);

    }

    /**
     * A BCSite that is not a BCSiteInternal makes this cast throw ClassCastException; null extras
     * select the plain update type.
     */
    public void updateSite(BCSite site, BCSiteCallback siteCallback) {
        updateSite((BCSiteInternal) site, siteCallback, null);
    }

    // -------------------------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------------------------

}

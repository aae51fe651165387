/*
 * Builds and sends server requests for one team's apps, sites, categories, beacons, teammates,
 * invites, alerts and insights, and keeps local copies of what comes back. Every request reports
 * to the shared OperationCallback, which branches on the operation type. It stores result arrays
 * and load times, pushes sites and beacons into the shared managers from ServiceLocator, and then
 * notifies the single mTeamCallback field, which each public method overwrites. setTeamID must be
 * called before any request, because the id is built into endpoints, query parameters and created
 * objects. Create, send and delete results clear a load time so the next cached read fetches
 * again.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;
import com.valtenor.sdk.BCOperation.BCOperationType;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The ValteNor team API can be used to manage the contents within a Team including sites, apps, categories, and teammates.</p>
 * <p>Since a Team can have numerous apps, categories and sites we recommend using the caching system so that your user experience
 * will not be degraded. The first time a call is made, the method will retrieve this information from our servers and store it within a
 * cache. Then any calls to the caching system will be return objects from the cache instead of using network resources. If you want to
 * get the latest content from our servers you can call any of the hasXXXCacheExpired methods to check if the cache has expired. If
 * the cache has expired then the most up-to-date content is returned from our servers.</p>
 */
public class BCTeamApi {

    /**
     * Log tag for the JSON errors and site-caching errors that this class logs and swallows.
     */
    static protected final String TAG = "BCTeamApi";

    /**
     * Holds the callback of the most recent request, because every public request method replaces
     * it. If requests overlap, an earlier request's results go to the later caller's callback.
     * Transient keeps it out of Java serialization.
     */
    transient BCTeamCallback mTeamCallback;

    /**
     * Team id set by setTeamID. It is placed in endpoint paths and teamID query parameters,
     * stamped onto created apps, sites, categories and invites, and used to filter cached beacons
     * and sites.
     */
    protected String id;

    /**
     * Apps from the last GET_APPS success. The load time below is cleared on app create and
     * delete, so a cached read refetches.
     */
    protected BCApp[] mCachedApps;
    protected Date mCachedAppsAt;

    /**
     * Read back by getCachedBeaconRegions, with its own load time checked by
     * hasCachedBeaconRegionsCacheExpired.
     */
    protected BCBeaconRegion[] mCachedBeaconRegions;
    protected Date mCachedBeaconRegionsAt;

    /**
     * Beacons are stored in the beacon manager, not here; this field keeps only the time of the
     * last GET_BEACONS success.
     */
    protected Date mCachedBeaconsAt;

    /**
     * Categories from the last GET_CATEGORIES success. Any category create or delete clears the
     * load time below.
     */
    protected BCCategory[] mCachedCategories;
    protected Date mCachedCategoriesAt;

    /**
     * Sites are stored in the site manager; this field keeps only the time of the last GET_SITES
     * success.
     */
    protected Date mCachedSitesAt;

    /**
     * Invites from the last GET_TEAM_INVITES success. Sending an invite clears the load time
     * below.
     */
    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;

    /**
     * Teammates from the last GET_TEAMMATES success. Sending an invite also clears the load time
     * below.
     */
    protected BCTeammate[] mCachedTeammates;
    protected Date mCachedTeammatesAt;

    /**
     * Size of the last GET_SITES response, starting at 0. hasSitesCacheExpired compares it with
     * the current filtered site count, so a count change counts as expired.
     */
    protected Integer mNumberOfSitesCached = 0;
    /**
     * Size of the last GET_BEACONS response. It stays null until the first successful beacon load.
     */
    protected Integer mNumberOfBeaconsCached;
    /**
     * Site total, supplied only through setSiteCount. Site create adds one and site delete
     * subtracts one, but only while it is non-null. Example: set to 4, a create makes it 5, a
     * later delete makes it 4 again.
     */
    protected Integer siteCount;

    /* Insights Methods Support */
    BCInsightsPeriod mPeriod;
    /**
     * End date, period and duration of the latest insights request. At success, each non-null
     * value is copied onto the returned insights object.
     */
    Date mEndDate;
    Long mDuration;

    /**
     * Categories reported by CREATE_CATEGORIES successes in the current batch. createCategories
     * resets it, and its size against the batch size decides when the batch is complete.
     */
    List mCreatedCategories;

    /**
     * Single handler for every request this class starts. Creates, gets, updates and sends arrive
     * as successes; deletes arrive as progress events.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {

        @Override
        public void onOperationSucceeded(BCOperation operation, Bundle bundle) {
            // A team update changes no local state and only notifies the callback.
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM) {
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidUpdateTeam();
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                // The created app is read from the result bundle. The cached array is left as it
                // is, and clearing its time makes the next cached getApps go to the network.
                BCAppInternal retApp = bundle.getParcelable("ValteNorSDK_APP");
                BCTeamApi.this.mCachedAppsAt = null; // Reset cache time to collect most up to date results
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidCreateApp(retApp);
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                List<BCAppInternal> retApps = bundle.getParcelableArrayList("ValteNorSDK_APPS");
                // Replaces the whole cached array and stamps the load time. The callback receives
                // a fixed-size list view over the new array.
                BCTeamApi.this.mCachedApps =
                        retApps.toArray(new BCAppInternal[retApps.size()]);
                BCTeamApi.this.mCachedAppsAt = new Date();
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidLoadApps(BCTeamApi.this.getCachedApps());
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                List<BCTeammate> retTeammates = bundle.getParcelableArrayList("ValteNorSDK_TEAMMATES");
                BCTeamApi.this.mCachedTeammates =
                        retTeammates.toArray(new BCTeammate[retTeammates.size()]);
                BCTeamApi.this.mCachedTeammatesAt = new Date();
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidLoadTeammates(BCTeamApi.this.getCachedTeammates());
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                // The created site is added to the site manager's cache once. Any exception there
                // is logged and swallowed, so the count update and the callback still run.
                BCSiteInternal retSite = bundle.getParcelable("ValteNorSDK_SITE");

                try {
                    ServiceLocator.getInstance().getRequestManager().cacheSiteOnce(retSite);
                } catch (Exception exception) {
                    BCLog.Log.e(TAG, exception.toString());
                }

                // Incremented, when set, even when caching the site failed.
                if (BCTeamApi.this.siteCount != null) {
                    BCTeamApi.this.siteCount += 1;
                }
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidCreateSite(retSite);
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                // A null list skips the caching, the count, the time stamp and the callback, so
                // the caller gets no notification at all.
                List retSites = bundle.getParcelableArrayList("ValteNorSDK_SITES");

                if (retSites != null) {
                    SiteManager requestManager = ServiceLocator.getInstance().getRequestManager();
                    // Wraps the list in a sync result marked HTTP 200 so the site manager can take
                    // these sites in through its normal sync-result path.
                    BCSiteSyncResult syncResult = new BCSiteSyncResult();
                    syncResult.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    syncResult.setSites(retSites);
                    requestManager.cacheSitesFromSyncResult(syncResult);

                    // retSites is already known to be non-null here, so this stores its size.
                    // Example: 3 sites returned gives 3.
                    mNumberOfSitesCached = retSites != null ? retSites.size() : 0;
                    BCTeamApi.this.mCachedSitesAt = new Date();
                    if (BCTeamApi.this.mTeamCallback != null) {
                        // Passes the raw response list. The cached path in getSites passes the
                        // team-filtered site-manager copy instead.
                        BCTeamApi.this.mTeamCallback.onDidLoadSites(retSites);
                    }
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                BCCategory retCategory = bundle.getParcelable("ValteNorSDK_CATEGORY");
                BCTeamApi.this.mCachedCategoriesAt = null; // Reset cache time to collect most up to date results
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidCreateCategory(retCategory);
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                // In batch mode the bundle holds the whole original list, attached through
                // setResultBundle, together with the category this request created.
                List<BCCategory> originalCategories = bundle.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                BCCategory category = bundle.getParcelable("ValteNorSDK_CATEGORY");
                BCTeamApi.this.mCachedCategoriesAt = null; // Reset cache time to collect most up to date results
                BCTeamApi.this.mCreatedCategories.add(category);
                // Sends one completion callback when the last request of the batch succeeds.
                // Example: 3 categories start 3 requests, and the third success makes the size 3
                // of 3, so onDidCreateCategory fires once with that last category. If any request
                // fails, the size never reaches the total and only the error callback fires.
                if (BCTeamApi.this.mCreatedCategories.size() == originalCategories.size()) {
                    if (BCTeamApi.this.mTeamCallback != null) {
                        BCTeamApi.this.mTeamCallback.onDidCreateCategory(category);
                    }
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                // Replaces the cached category array and stamps the load time, like the apps
                // branch.
                List<BCCategory> retCategories = bundle.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                BCTeamApi.this.mCachedCategories =
                        retCategories.toArray(new BCCategory[retCategories.size()]);
                BCTeamApi.this.mCachedCategoriesAt = new Date();
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidLoadCategories(BCTeamApi.this.getCachedCategories());
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                // A null list skips the manager update, the count, the time stamp and the
                // callback.
                List<BCBeacon> retBeacons = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");

                if (retBeacons != null) {
                    BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler();

                    // Wraps the beacons in an update record with the fixed version value 200 and
                    // hands it to the beacon manager, which holds the beacons from then on.
                    BeaconUpdateRecord updateRecord = new BeaconUpdateRecord();
                    updateRecord.setVersion(200);
                    updateRecord.setItems(retBeacons);

                    beaconManager.onBeaconUpdates(updateRecord);

                    // retBeacons is non-null here, so this stores the response size for
                    // hasBeaconsCacheExpired to compare against later.
                    mNumberOfBeaconsCached = retBeacons != null ? retBeacons.size() : 0;
                    BCTeamApi.this.mCachedBeaconsAt = new Date();
                    if (BCTeamApi.this.mTeamCallback != null) {
                        // Reports the team-filtered beacons read back from the manager, not the
                        // raw response list.
                        BCTeamApi.this.mTeamCallback.onDidLoadBeacons(BCTeamApi.this.getCachedBeacons());
                    }
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                List<BCTeamInvite> retTeamInvites = bundle.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");
                // Replaces the cached invite array and stamps the load time.
                BCTeamApi.this.mCachedTeamInvites =
                        retTeamInvites.toArray(new BCTeamInvite[retTeamInvites.size()]);
                BCTeamApi.this.mCachedTeamInvitesAt = new Date();
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidLoadTeamInvites(BCTeamApi.this.getCachedTeamInvites());
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                BCTeamInvite retTeamInvite = bundle.getParcelable("ValteNorSDK_TEAM_INVITE");
                // A new invite can change both the pending invites and the teammates, so both load
                // times are cleared.
                BCTeamApi.this.mCachedTeamInvitesAt = null; // Reset cache time to collect most up to date results
                BCTeamApi.this.mCachedTeammatesAt = null; // Reset cache time to collect most up to date results
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidSendTeamInvite(retTeamInvite);
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                // Alerts are not cached; they are passed straight to the callback.
                ArrayList<BCAlert> alerts = bundle.getParcelableArrayList("ValteNorSDK_ALERTS");
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidLoadAlerts(alerts);
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) { // Insights
                BCTeamInsights retTeamInsights = bundle.getParcelable("ValteNorSDK_TEAM_INSIGHTS");
                // Request settings stored by getTeamInsightsForEndDate are applied to the result.
                // A null setting leaves the object's own value unchanged.
                if (BCTeamApi.this.mEndDate != null) {
                    retTeamInsights.setEndDate(BCTeamApi.this.mEndDate);
                }
                if (BCTeamApi.this.mPeriod != null) {
                    retTeamInsights.setPeriod(BCTeamApi.this.mPeriod);
                }
                if (mDuration != null) {
                    retTeamInsights.setDuration(mDuration);
                }
                if (BCTeamApi.this.mTeamCallback != null) {
                    BCTeamApi.this.mTeamCallback.onDidLoadTeamInsights(retTeamInsights);
                }
            }
        }

        // Every failure, whatever the operation type, goes to the same error callback and leaves
        // all cached state unchanged.
        @Override
        public void onOperationFailed(BCOperation operation, BCError e) {
            if (BCTeamApi.this.mTeamCallback != null) {
                BCTeamApi.this.mTeamCallback.onDidFailWithError(e);
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle bundle) {
            // Deletes report through progress, so the operation type is read from the bundle
            // instead of from the operation.
            BCOperationType operationType = (BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_APP) {
                BCTeamApi.this.mCachedAppsAt = null; // Reset cache time to collect most up to date results
                if (BCTeamApi.this.mTeamCallback != null) { BCTeamApi.this.mTeamCallback.onDidDeleteApp(); }
            } else if (operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_SITE) {
                // The site that deleteSite put into the bundle comes back here, so the same object
                // can be removed from the site manager's cache.
                BCSiteInternal site = bundle.getParcelable("ValteNorSDK_SITE");

                ServiceLocator.getInstance().getRequestManager().removeCachedSite(site);

                // This decrement only applies while a count has been set, mirroring the create
                // branch.
                if (BCTeamApi.this.siteCount != null) {
                    BCTeamApi.this.siteCount -= 1;
                }

                if (BCTeamApi.this.mTeamCallback != null) { BCTeamApi.this.mTeamCallback.onDidDeleteSite(); }
            } else if (operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY) {
                BCTeamApi.this.mCachedCategoriesAt = null; // Reset cache time to collect most up to date results
                if (BCTeamApi.this.mTeamCallback != null) { BCTeamApi.this.mTeamCallback.onDidDeleteCategory(); }
            }
        }
    };

    /**
     * Shared path for single and batch category creation. A non-null bundle marks batch mode,
     * switches the operation type and is attached as the result bundle so the success handler can
     * compare counts.
     */
    private void createCategory(BCCategory category, BCTeamCallback teamCallback,
                                Bundle bundle) {

        this.mTeamCallback = teamCallback;

        BCOperationType operationType = BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY;
        if (bundle != null) {
            operationType = BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES;
        }

        try {
            // Writes the team id into the caller's category object before it is serialized.
            category.setTeamID(this.id);

            // The object is serialized with Gson and parsed back into a JSONObject. On
            // JSONException the error is logged, no request is sent and no callback fires.
            String json = GsonHolder.getGson().toJson(category, BCCategory.class);
            JSONObject params = new JSONObject(json);
            PostObjectsRequestOperation createCategoryOperation = new PostObjectsRequestOperation();
            createCategoryOperation.setType(operationType);
            createCategoryOperation.setEndpoint("categories");

            if (bundle != null) {
                createCategoryOperation.setResultBundle(bundle);
            }

            createCategoryOperation.setRequestBody(params);

            createCategoryOperation.execute(mOperationCallback, null);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * The cast requires that app is a BCAppInternal; any other BCApp implementation throws
     * ClassCastException before a request is built.
     */
    public void createApp(BCApp app, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        try {
            BCAppInternal appInternal = (BCAppInternal) app;
            appInternal.setTeamID(this.id);

            String json = GsonHolder.getGson().toJson(appInternal, BCAppInternal.class);
            JSONObject params = new JSONObject(json);
            PostObjectsRequestOperation createAppOperation = new PostObjectsRequestOperation();
            createAppOperation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_APP);
            createAppOperation.setEndpoint("apps");
            createAppOperation.setRequestBody(params);

            createAppOperation.execute(mOperationCallback, null);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Resets the batch list and starts one POST per category, all sharing one bundle. An empty
     * list sends nothing and never calls back.
     */
    public void createCategories(List<BCCategory> categories, BCTeamCallback teamCallback) {

        this.mCreatedCategories = new ArrayList();

        Bundle bundle = new Bundle();
        // The raw cast requires that the caller's list is an ArrayList; any other List type throws
        // ClassCastException.
        bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", (ArrayList) categories);

        for (BCCategory category : categories) {
            this.createCategory(category, teamCallback, bundle);
        }
    }

    public void createCategory(BCCategory category, BCTeamCallback teamCallback) {
        this.createCategory(category, teamCallback, null);
    }

    public void createSite(BCSite site, BCTeamCallback teamCallback) {
        // The cast requires that site is a BCSiteInternal. The team id is written onto it before
        // serialization, as in createApp.
        BCSiteInternal siteInternal = (BCSiteInternal) site;
        this.mTeamCallback = teamCallback;

        try {
            siteInternal.setTeamID(this.id);

            String json = GsonHolder.getGson().toJson(siteInternal, BCSiteInternal.class);
            JSONObject params = new JSONObject(json);
            PostObjectsRequestOperation createSiteOperation = new PostObjectsRequestOperation();
            createSiteOperation.setType(BCOperationType.BC_OPERATION_TYPE_CREATE_SITE);
            createSiteOperation.setEndpoint("sites");
            createSiteOperation.setRequestBody(params);

            createSiteOperation.execute(mOperationCallback, null);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Sends DELETE to apps/{appID}. Success arrives as a progress event that clears the app load
     * time.
     */
    public void deleteApp(BCApp app, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        BCAppInternal appInternal = (BCAppInternal) app;

        DeleteObjectsOperation deleteApp = new DeleteObjectsOperation();
        deleteApp.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_APP);
        deleteApp.setEndpoint("apps/" + appInternal.getAppID());
        deleteApp.execute(mOperationCallback);
    }

    /**
     * Sends DELETE to categories/{categoryID}. Success clears the category load time.
     */
    public void deleteCategory(BCCategory category, BCTeamCallback teamCallback)
    {
        this.mTeamCallback = teamCallback;

        DeleteObjectsOperation deleteCategory = new DeleteObjectsOperation();
        deleteCategory.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY);
        deleteCategory.setEndpoint("categories/" + category.getCategoryID());
        deleteCategory.execute(mOperationCallback);
    }

    public void deleteSite(BCSite site, BCTeamCallback teamCallback)
    {
        BCSiteInternal siteInternal = (BCSiteInternal)site;
        this.mTeamCallback = teamCallback;

        // The site travels in the operation bundle so the progress handler can remove it from the
        // site manager and lower siteCount.
        Bundle bundle = new Bundle();
        bundle.putParcelable("ValteNorSDK_SITE", siteInternal);
        DeleteObjectsOperation deleteSite = new DeleteObjectsOperation();
        deleteSite.setType(BCOperationType.BC_OPERATION_TYPE_DELETE_SITE);
        deleteSite.setEndpoint("sites/" + siteInternal.getSiteID());
        deleteSite.setBundle(bundle);
        deleteSite.execute(mOperationCallback);
    }

    /**
     * <p>Get team alerts between two dates.</p>
     *
     * @param from          a start date
     * @param to            an end date
     * @param teamCallback  A BCTeamCallback to receive the results
     */
    public void getAlertsFromDate(Date from, Date to, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        PaginatedRequestOperation getAlertsOperation = new PaginatedRequestOperation();
        getAlertsOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_ALERTS);

        // /teams/{teamID}/alerts
        getAlertsOperation.setEndpoint("teams/" + this.id + "/alerts");

        // Both dates are formatted by DateFormatter and sent as the fromUtcDate and toUtcDate
        // query parameters.
        String fromString = DateFormatter.format(from);
        String toString = DateFormatter.format(to);

        Map<String, String> params = new HashMap<>();
        params.put("fromUtcDate", fromString);
        params.put("toUtcDate", toString);
        getAlertsOperation.setParameters(params);
        getAlertsOperation.execute(mOperationCallback, null);
    }

    /**
     * Fetches from the network when useCachedData is false or the cache has expired. Otherwise it
     * calls back at once with the cached list, which is null if no apps were ever loaded.
     */
    public void getApps(boolean useCachedData, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (!useCachedData || this.hasAppsCacheExpired()) {
            PaginatedRequestOperation getAppsOperation = new PaginatedRequestOperation();
            getAppsOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_APPS);
            getAppsOperation.setEndpoint("teams/" + this.id + "/apps");
            getAppsOperation.execute(mOperationCallback, null);
        } else {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadApps(this.getCachedApps());
            }
        }
    }

    /**
     * Same choice as getApps. The cached path reports the team-filtered beacons from the beacon
     * manager.
     */
    public void getBeacons(boolean useCachedData, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (!useCachedData || this.hasBeaconsCacheExpired()) {
            PaginatedRequestOperation getBeaconsOperation = new PaginatedRequestOperation();
            getBeaconsOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            getBeaconsOperation.setEndpoint("teams/" + this.id + "/beacons");
            getBeaconsOperation.execute(mOperationCallback, null);
        } else {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadBeacons(this.getCachedBeacons());
            }
        }
    }

    /**
     * Returns null before the first load, otherwise a fixed-size list view backed by the cached
     * array.
     */
    public List getCachedApps() {
        if (this.mCachedApps == null) {
            return null;
        }
        return Arrays.asList(this.mCachedApps);
    }

    public Date getCachedAppsAt() {
        return this.mCachedAppsAt;
    }

    public List getCachedBeaconRegions() {
        if (this.mCachedBeaconRegions == null) {
            return null;
        }
        return Arrays.asList(this.mCachedBeaconRegions);
    }

    public Date getCachedBeaconRegionsAt() {
        return this.mCachedBeaconRegionsAt;
    }

    /**
     The list of cached BCBeacon objects for the team.
     @return BCBeacon objects
     */
    public List getCachedBeacons()
    {
        // Keeps only beacons whose team id equals this team's id. Null beacons and beacons without
        // a team id are dropped. The id is read when apply runs, so a later setTeamID changes what
        // matches.
        BCPredicate predicate = new BCPredicate()
        {
            private final BCTeamApi teamApi = BCTeamApi.this;

            @Override
            public boolean apply(Object object)
            {
                return matchesTeam((BCBeaconInternal)object);
            }
            public boolean matchesTeam(BCBeaconInternal beacon)
            {
                if(beacon != null && beacon.getTeamID() != null)
                {
                    return beacon.getTeamID().equals(this.teamApi.id);
                }

                return false;
            }
        };

        // The beacon manager does the filtering with this predicate over the beacons it holds.
        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler();

        return beaconManager.getBeacons(predicate);
    }

    public Date getCachedBeaconsAt() {
        return this.mCachedBeaconsAt;
    }

    public List getCachedCategories() {
        if (this.mCachedCategories == null) {
            return null;
        }
        return Arrays.asList(this.mCachedCategories);
    }

    public Date getCachedCategoriesAt() {
        return this.mCachedCategoriesAt;
    }

    public BCSiteInternal getCachedSiteWithSiteID(String siteID)
    {
        // A blank id returns null at once. Otherwise the first site with an equal id wins, and no
        // match returns null.
        if(StringUtils.isBlank(siteID))
        {
            return null;
        }

        List<BCSiteInternal> cachedSites = this.getCachedSites();

        for (BCSiteInternal aCachedSite : cachedSites) {

            if (aCachedSite.getSiteID().equals(siteID)) {
                return aCachedSite;
            }
        }

        return null;
    }

    /**
     * Retrieves the cached sites filtered by this team's id.
     *
     * @return A list of BCSites known to belong to this team.
     */
    public List getCachedSites() {
        // Copies the site manager's cache and keeps only this team's sites, so the list reflects
        // creates and deletes made through that manager.
        SiteManager requestManager = ServiceLocator.getInstance().getRequestManager();
        List<BCSiteInternal> sites = requestManager.copyCachedSites();
        return BeaconListFilters.filterByTeamId(sites, this.id);
    }

    public Date getCachedSitesAt() {
        return this.mCachedSitesAt;
    }

    public List getCachedTeamInvites() {
        if (this.mCachedTeamInvites == null) {
            return null;
        }
        return Arrays.asList(this.mCachedTeamInvites);
    }

    public Date getCachedTeamInvitesAt() {
        return this.mCachedTeamInvitesAt;
    }

    public List getCachedTeammates() {
        if (this.mCachedTeammates == null) {
            return null;
        }
        return Arrays.asList(this.mCachedTeammates);
    }

    public Date getCachedTeammatesAt() {
        return this.mCachedTeammatesAt;
    }

    public void getCategories(boolean useCachedData, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (!useCachedData || this.hasCategoriesCacheExpired()) {
            PaginatedRequestOperation getCategoriesOperation = new PaginatedRequestOperation();
            getCategoriesOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            // The categories endpoint is not scoped under the team, so the team goes in the teamID
            // query parameter.
            getCategoriesOperation.setEndpoint("categories");

            Map<String, String> params = new HashMap<>();
            params.put("teamID", this.id);
            getCategoriesOperation.setParameters(params);
            getCategoriesOperation.execute(mOperationCallback, null);
        } else {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadCategories(this.getCachedCategories());
            }
        }
    }


    /**
     * Null until the first beacon load succeeds.
     */
    public Integer getNumberOfBeaconsCached() {
        return mNumberOfBeaconsCached;


    }

    public Integer getNumberOfSitesCached() {
        return mNumberOfSitesCached;
    }

    /**
     * Null unless setSiteCount was called.
     */
    public Integer getSiteCount() {
        return this.siteCount;
    }

    public void getSites(boolean useCachedData, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (!useCachedData || this.hasSitesCacheExpired()) {
            PaginatedRequestOperation getSitesOperation = new PaginatedRequestOperation();
            getSitesOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            getSitesOperation.setEndpoint("teams/" + this.id + "/sites");

            getSitesOperation.execute(mOperationCallback, null);
        } else {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadSites(this.getCachedSites());
            }
        }
    }

    public String getTeamID() {
        return this.id;
    }

    /**
     * Stores the settings for the success handler, then sends them as query parameters. The period
     * is converted to an int by BCInsights.getPeriodAsInt, and the offset comes from
     * TimeZoneOffsetUtil.
     */
    public void getTeamInsightsForEndDate(Date endDate,
                                          BCInsightsPeriod bcInsightsPeriod,
                                          long period,
                                          BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        this.mEndDate = endDate;
        this.mPeriod = bcInsightsPeriod;
        // The long is boxed, so after this call mDuration is never null and is always applied to
        // the result.
        this.mDuration = period;

        CacheRequestOperation getTeamInsightsOperation = new CacheRequestOperation();
        getTeamInsightsOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
        getTeamInsightsOperation.setEndpoint("teams/" + this.id + "/insights");

        String endDateString = DateFormatter.format(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(bcInsightsPeriod));
        String durationString = String.valueOf(period);
        String offset = TimeZoneOffsetUtil.getOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offset);
        getTeamInsightsOperation.setParams(params);
        getTeamInsightsOperation.execute(mOperationCallback);
    }

    /**
     * Invites use a CacheRequestOperation on the flat teaminvites endpoint, with the team in the
     * teamID parameter.
     */
    public void getTeamInvites(boolean useCachedData, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (!useCachedData || this.hasTeamInvitesCacheExpired()) {
            CacheRequestOperation getTeamInvitesOperation = new CacheRequestOperation();
            getTeamInvitesOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES);
            getTeamInvitesOperation.setEndpoint("teaminvites");

            Map<String, String> params = new HashMap<>();
            params.put("teamID", this.id);
            getTeamInvitesOperation.setParams(params);
            getTeamInvitesOperation.execute(mOperationCallback);
        } else {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadTeamInvites(this.getCachedTeamInvites());
            }
        }
    }

    /**
     * Same network-or-cache choice as getApps, for the teammates list.
     */
    public void getTeammates(boolean useCachedData, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (!useCachedData || this.hasTeammatesCacheExpired()) {
            PaginatedRequestOperation getTeammatesOperation = new PaginatedRequestOperation();
            getTeammatesOperation.setType(BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES);
            getTeammatesOperation.setEndpoint("teams/" + this.id + "/teammates");
            getTeammatesOperation.execute(mOperationCallback, null);
        } else {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadTeammates(this.getCachedTeammates());
            }
        }
    }

    /**
     * Expiry here depends only on DateUtils.isExpired applied to the load time.
     */
    public boolean hasAppsCacheExpired() {
        return DateUtils.isExpired(this.mCachedAppsAt);
    }

    public boolean hasBeaconsCacheExpired() {
        // Also expired when the number of matching beacons in the manager differs from the last
        // load. Example: 5 loaded and 4 now match, so the cache counts as expired. Each check runs
        // the getCachedBeacons filter.
        return DateUtils.isExpired(this.mCachedBeaconsAt) ||
                this.mNumberOfBeaconsCached != this.getCachedBeacons().size();
    }

    public boolean hasCachedBeaconRegionsCacheExpired() {
        return DateUtils.isExpired(this.mCachedBeaconRegionsAt);
    }

    public boolean hasCategoriesCacheExpired() {
        return DateUtils.isExpired(this.mCachedCategoriesAt);
    }

    public boolean hasSitesCacheExpired() {

        boolean cacheExpired = DateUtils.isExpired(this.mCachedSitesAt);
        // deleteSite keeps the site load time but removes the site from the manager, so the count
        // check forces a refetch. Example: 3 loaded, one deleted, 2 now cached, and 2 differs from
        // 3, so the cache has expired.
        return cacheExpired || mNumberOfSitesCached != getCachedSites().size();
    }

    public boolean hasTeamInvitesCacheExpired() {
        return DateUtils.isExpired(this.mCachedTeamInvitesAt);
    }

    public boolean hasTeammatesCacheExpired() {
        return DateUtils.isExpired(this.mCachedTeammatesAt);
    }

    /**
     * Writes the team id into the invite and POSTs it to teaminvites. Success clears both the
     * invite and teammate load times.
     */
    public void sendTeamInvite(BCTeamInvite teamInvite, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        try {
            teamInvite.setTeamID(this.id);

            String json = GsonHolder.getGson().toJson(teamInvite, BCTeamInvite.class);
            JSONObject params = new JSONObject(json);
            PostObjectsRequestOperation sendInviteOperation = new PostObjectsRequestOperation();
            sendInviteOperation.setType(BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE);
            sendInviteOperation.setEndpoint("teaminvites");
            sendInviteOperation.setRequestBody(params);

            sendInviteOperation.execute(mOperationCallback, null);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    /**
     * Sets the base value that site creates and deletes then adjust; null turns that tracking off.
     */
    public void setSiteCount(Integer count) {
        this.siteCount = count;
    }

    public void setTeamID(String teamID) {
        this.id = teamID;
    }

    /**
     * Sends the team serialized as JSON in a PUT to teams/{id}, using this class's id in the path.
     * Success reports onDidUpdateTeam without any data.
     */
    public void updateTeam(BCTeam team, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        try {
            String json = GsonHolder.getGson().toJson(team, BCTeam.class);
            JSONObject params = new JSONObject(json);
            PutObjectsRequestOperation updateTeam = new PutObjectsRequestOperation();
            updateTeam.setType(BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM);
            updateTeam.setEndpoint("teams/" + this.id);
            updateTeam.setRequestBody(params);

            updateTeam.execute(mOperationCallback);

        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }
}

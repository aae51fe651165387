/*
 * Builds and starts server requests for one app, identified by teamID and id. Each request method
 * first stores the caller's callback in mAppCallback, so only the most recent caller is held. It
 * then sets up an operation with a type, an endpoint and parameters, and runs it with
 * mOperationCallback. getBeacons and getSites can skip the network and answer at once from caches
 * reached through ServiceLocator, when the caller allows it and the cache has not expired.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCAppApi
{
    /**
     * Gson skips transient fields, so when updateApp serializes the app the callbacks stay out of
     * the JSON body.
     */
    protected transient BCAppCallback mAppCallback;
    /**
     * Every operation reports to this one callback object, which is built around this instance.
     */
    private transient OperationCallback mOperationCallback = new AppOperationCallback(this);
    /**
     * These three fields remember the arguments of the last getAppInsightsForEndDate call.
     */
    Long mDuration;
    Date mEndDate;
    BCInsights.BCInsightsPeriod mPeriod;
    protected String id;
    private static final String TAG = "BCAppApi";
    protected String teamID;

    public String getAppID()
    {
        return id;
    }

    /**
     * For teamID "T1" and id "A1", this requests "teams/T1/apps/A1/insights" with parameters
     * endDate (formatted by DateFormatter), period (the period's int code), duration (for example
     * l=7 gives "7") and the local time zone offset.
     */
    public void getAppInsightsForEndDate(Date date, BCInsights.BCInsightsPeriod bcinsightsperiod, long l, BCAppCallback bcappcallback)
    {
        mAppCallback = bcappcallback;
        mEndDate = date;
        mPeriod = bcinsightsperiod;
        mDuration = Long.valueOf(l);
        CacheRequestOperation cacherequestoperation = new CacheRequestOperation();
        cacherequestoperation.setType(com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);
        StringBuilder stringbuilder = (new StringBuilder()).append("teams/");
        cacherequestoperation.setEndpoint(stringbuilder.append(teamID).append("/apps/").append(id).append("/insights").toString());
        String s5 = TimeZoneOffsetUtil.getOffset();
        HashMap hashmap = new HashMap();
        hashmap.put("endDate", DateFormatter.format(date));
        hashmap.put("period", String.valueOf(BCInsights.getPeriodAsInt(bcinsightsperiod)));
        hashmap.put("duration", String.valueOf(l));
        hashmap.put("offset", s5);
        cacherequestoperation.setParams(hashmap);
        cacherequestoperation.execute(mOperationCallback);
    }

    /**
     * The endpoint is built from this object's id, for example "apps/A1/requestapptoken", and the
     * request has no parameters.
     */
    public void getAppToken(BCApp bcapp, String s, BCAppCallback bcappcallback)
    {
        mAppCallback = bcappcallback;
        CacheRequestOperation cacherequestoperation = new CacheRequestOperation();
        cacherequestoperation.setType(com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
        String s1 = (new StringBuilder()).append("apps/").append(id).append("/requestapptoken").toString();
        cacherequestoperation.setEndpoint(s1);
        cacherequestoperation.execute(mOperationCallback);
    }

    public void getBeacons(boolean flag, BCAppCallback bcappcallback)
    {
        mAppCallback = bcappcallback;
        // flag=true asks to use the cache: for example, with flag=true and a sync not yet due, no
        // request is made and the cached beacons go straight to onDidLoadBeacons. flag=false
        // always refetches, and with a null callback the cached path does nothing.
        if(!flag || hasBeaconsCacheExpired())
        {
            PaginatedRequestOperation paginatedrequestoperation = new PaginatedRequestOperation();
            paginatedrequestoperation.setType(com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            paginatedrequestoperation.setEndpoint("beacons");
            paginatedrequestoperation.execute(mOperationCallback, null);
        }
        else
        if(mAppCallback != null)
        {
            mAppCallback.onDidLoadBeacons(getCachedBeacons());
            return;
        }
    }

    public List getCachedBeacons()
    {
        return ServiceLocator.getInstance().getHandler().getBeacons(null);
    }

    public Date getCachedBeaconsAt()
    {
        return ServiceLocator.getInstance().getHandler().getLastSyncDate();
    }

    public List getCachedSites()
    {
        // Copies the request manager's cached sites and passes true to filterBySynced before
        // returning them.
        return BeaconListFilters.filterBySynced(ServiceLocator.getInstance().getRequestManager().copyCachedSites(), true);
    }

    public Date getCachedSitesAt()
    {
        return ServiceLocator.getInstance().getRequestManager().getLastSyncDate();
    }

    public void getSites(boolean flag, BCAppCallback bcappcallback)
    {
        mAppCallback = bcappcallback;
        // The same cache rule as getBeacons applies: with flag=true and a sync not due, the answer
        // is served from getCachedSites.
        if(!flag || hasSitesCacheExpired())
        {

            PaginatedRequestOperation paginatedrequestoperation = new PaginatedRequestOperation();
            paginatedrequestoperation.setType(com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            paginatedrequestoperation.setEndpoint("sites");
            // request only sites modified after the cached last modified date
            Date date = ServiceLocator.getInstance().getRequestManager().getLastModifiedDate();
            // With no last-modified date, for example before the first sync, no modifiedAfter
            // parameter is sent, so all sites are requested.
            if(date != null)
            {
                String s = DateFormatter.format(date);
                HashMap hashmap = new HashMap();
                hashmap.put("modifiedAfter", s);
                paginatedrequestoperation.setParameters(hashmap);
            }
            paginatedrequestoperation.execute(mOperationCallback, null);
        }
        else
        if(mAppCallback != null)
        {
            mAppCallback.onDidLoadSites(getCachedSites());
            return;
        }
    }

    public String getTeamID()
    {
        return teamID;
    }

    /**
     * Expiry is decided entirely by the handler's full-sync schedule; this class keeps no
     * timestamps of its own.
     */
    public boolean hasBeaconsCacheExpired()
    {
        return ServiceLocator.getInstance().getHandler().isFullSyncDue();
    }

    public boolean hasSitesCacheExpired()
    {
        return ServiceLocator.getInstance().getRequestManager().isSyncDue();
    }

    public void setAppID(String s)
    {
        id = s;
    }

    public void setTeamID(String s)
    {
        teamID = s;
    }

    /**
     * The app must be a BCAppInternal, or the cast throws ClassCastException. The PUT endpoint
     * uses this object's id, not the id of the app that is passed in.
     */
    public void updateApp(BCApp bcapp, BCAppCallback bcappcallback)
    {
        mAppCallback = bcappcallback;
        try
        {
            BCAppInternal bcappinternal = (BCAppInternal)bcapp;
            // The app is turned into a JSON string with the shared Gson instance, then parsed into
            // a JSONObject that becomes the request body.
            JSONObject jsonobject = new JSONObject(GsonHolder.getGson().toJson(bcappinternal, BCAppInternal.class));
            PutObjectsRequestOperation putobjectsrequestoperation = new PutObjectsRequestOperation();
            putobjectsrequestoperation.setType(com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
            putobjectsrequestoperation.setEndpoint("apps/" + id);
            putobjectsrequestoperation.setRequestBody(jsonobject);
            putobjectsrequestoperation.execute(mOperationCallback);
        }
        catch (JSONException jsonexception)
        {
            // A JSONException is only logged; no operation runs and mAppCallback gets no call.
            BCLog.Log.e(TAG, jsonexception.toString());

        }


    }


}

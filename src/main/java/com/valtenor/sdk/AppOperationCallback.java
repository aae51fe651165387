/*
 * Passes the results of app operations on to the BCAppApi's callback. On success it branches on
 * the operation type. Update and token results go straight to the callback. Beacon and site lists
 * are first handed to the beacon handler and the site cache that ServiceLocator supplies. Insights
 * first get the end date, period and duration stored on the api. Failures pass the error on, and
 * progress is ignored. Each callback call is skipped when mAppCallback is null, but the beacon and
 * site caching still happens.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.ArrayList;

class AppOperationCallback
        implements OperationCallback
{
    final BCAppApi api;

    AppOperationCallback(BCAppApi bcappapi)
    {
        api = bcappapi;
    }

    public void onOperationProgress(BCOperation bcoperation, Bundle bundle)
    {
    }

    public void onOperationFailed(BCOperation bcoperation, BCError bcerror)
    {
        if (api.mAppCallback != null)
        {
            api.mAppCallback.onDidFailWithError(bcerror);
        }
    }

    public void onOperationSucceeded(BCOperation bcoperation, Bundle bundle)
    {
        if (bcoperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP)
        {
            if (api.mAppCallback != null)
            {
                api.mAppCallback.onDidUpdateApp();
            }
        } else
        if (bcoperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN)
        {
            // Bundle.getString gives null when the bundle has no token, and the callback then
            // receives null.
            String s = bundle.getString("ValteNorSDK_APP_TOKEN");
            if (api.mAppCallback != null)
            {
                api.mAppCallback.onDidGetAppToken(s);
                return;
            }
        } else
        if (bcoperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS)
        {
            ArrayList arraylist = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
            // Without a beacon list, neither the handler nor the callback is called.
            if (arraylist != null)
            {
                BeaconManagerInternal beaconmanagerinternal = ServiceLocator.getInstance().getHandler();
                BeaconUpdateRecord beaconupdaterecord = new BeaconUpdateRecord();
                beaconupdaterecord.setVersion(200);
                beaconupdaterecord.setItems(arraylist);
                beaconupdaterecord.setEnabled(true);
                // The beacon handler receives the list before the app callback does, so the SDK's
                // state is updated before the app hears of the load.
                beaconmanagerinternal.onBeaconUpdates(beaconupdaterecord);
                if (api.mAppCallback != null)
                {
                    api.mAppCallback.onDidLoadBeacons(arraylist);
                    return;
                }
            }
        } else
        if (bcoperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES)
        {
            ArrayList arraylist1 = bundle.getParcelableArrayList("ValteNorSDK_SITES");
            if (arraylist1 != null)
            {
                SiteManager sitemanager;
                BCSiteSyncResult bcsitesyncresult;
                sitemanager = ServiceLocator.getInstance().getRequestManager();
                bcsitesyncresult = new BCSiteSyncResult();
                // The loaded list is wrapped as a successful HTTP 200 sync result and flagged as
                // including the latest sites for the app before it is cached.
                bcsitesyncresult.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                bcsitesyncresult.setSites(arraylist1);
                bcsitesyncresult.setIsIncludeLatestForApp(true);
                sitemanager.cacheSitesFromSyncResult(bcsitesyncresult);
                if (api.mAppCallback != null)
                {
                    api.mAppCallback.onDidLoadSites(arraylist1);
                    return;
                }
            }
        } else
        if (bcoperation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS)
        {
            BCAppInsights bcappinsights = (BCAppInsights)bundle.getParcelable("ValteNorSDK_APP_INSIGHTS");
            // Only non-null request values stored on the api overwrite the parsed insights; null
            // ones leave the parsed values unchanged.
            if (api.mEndDate != null)
            {
                bcappinsights.setEndDate(api.mEndDate);
            }
            if (api.mPeriod != null)
            {
                bcappinsights.setPeriod(api.mPeriod);
            }
            if (api.mDuration != null)
            {
                bcappinsights.setDuration(api.mDuration);
            }
            if (api.mAppCallback != null)
            {
                api.mAppCallback.onDidLoadAppInsights(bcappinsights);
                return;
            }
        }
    }
}

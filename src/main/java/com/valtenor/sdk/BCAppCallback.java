/*
 * Receives the results of BCAppApi requests: one method for each kind of success, and
 * onDidFailWithError for failures.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCAppCallback
{

    public abstract void onDidFailWithError(BCError bcerror);

    public abstract void onDidGetAppToken(String s);

    public abstract void onDidLoadAppInsights(BCAppInsights bcappinsights);

    public abstract void onDidLoadBeacons(List list);

    public abstract void onDidLoadSites(List list);

    public abstract void onDidUpdateApp();
}

/*
 * Carries the outcome of a site sync request. It holds the returned sites, the modified-after date
 * and site id, whether the latest sites for the app were included, and the HTTP status code. It
 * has only plain getters and setters, with no locking or validation.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

public class BCSiteSyncResult {

    private List mSites;
    private boolean mIsIncludingLatestForApp;
    private Date mModifiedAfter;
    private String mSiteID;
    private int mHttpStatusCode;

    public BCSiteSyncResult() {
        super();
        this.mIsIncludingLatestForApp = false;
        // -1 is outside the HTTP status range, so a result whose code was never set can be told
        // apart from one carrying a real response code.
        this.mHttpStatusCode = -1;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public Date getModifiedAfter() {
        return mModifiedAfter;
    }

    public String getSiteID() {
        return mSiteID;
    }

    public List getSites() {
        return mSites;
    }

    public boolean isIncludingLatestForApp() {
        return mIsIncludingLatestForApp;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    public void setIsIncludeLatestForApp(boolean isIncludeLatestForApp) {
        mIsIncludingLatestForApp = isIncludeLatestForApp;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        mModifiedAfter = modifiedAfter;
    }

    public void setSiteID(String siteID) {
        mSiteID = siteID;
    }

    public void setSites(List sites) {
        mSites = sites;
    }
}

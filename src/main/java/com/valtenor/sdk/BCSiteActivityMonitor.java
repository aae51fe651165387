/*
 * Tracks one site's monitoring, ranging and inside/outside state, and records the time of each
 * change. Starting to range also starts monitoring when it is off, and stopping monitoring also
 * stops ranging. Through these methods, ranging is therefore never on while monitoring is off.
 * Entering and exiting change only the site state and their own timestamps, independent of the
 * monitoring flags.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class BCSiteActivityMonitor {

    private static final String TAG = "BCSiteActivityMonitor";

    private String mSiteID;
    private BCSite.BCSiteState mSiteState;
    private boolean mIsMonitoringSite;
    private boolean mIsRangingBeacons;
    private Date mEnteredSiteAt;
    private Date mExitedSiteAt;
    private Date mStartedRangingBeaconsAt;
    private Date mStartedMonitoringSiteAt;
    private Date mStoppedRangingBeaconsAt;
    private Date mStoppedMonitoringSiteAt;
    /**
     * This starts as an empty synchronized list, but setRangedBeacons stores the caller's list
     * object itself. From then on the field holds that list, not a synchronized wrapper.
     */
    private List mLastRangedBeacons;

    public BCSiteActivityMonitor(String siteID) {

        this.mSiteID = siteID;
        mIsMonitoringSite = false;
        mIsRangingBeacons = false;
        // The state stays UNKNOWN until enteredSite or exitedSite first runs, and each timestamp
        // stays null until its event happens.
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        mLastRangedBeacons = Collections.synchronizedList(new ArrayList());
    }

    public void enteredSite() {
        BCLog.Log.d(TAG, "entered site %s", mSiteID);
        mEnteredSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
    }

    public void exitedSite() {
        BCLog.Log.d(TAG, "exited site %s", mSiteID);
        mExitedSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public Date getEnteredSiteAt() {
        return mEnteredSiteAt;
    }

    public Date getExitedSiteAt() {
        return mExitedSiteAt;
    }

    public List getLastRangedBeacons() {
        // This returns the live list, not a copy, so changes made through it by the caller appear
        // here too.
        return mLastRangedBeacons;
    }

    public String getSiteID() {
        return mSiteID;
    }

    public BCSite.BCSiteState getSiteState() {
        return mSiteState;
    }

    public Date getStartedMonitoringSiteAt() {
        return mStartedMonitoringSiteAt;
    }

    public Date getStartedRangingBeaconsAt() {
        return mStartedRangingBeaconsAt;
    }

    public Date getStoppedMonitoringSiteAt() {
        return mStoppedMonitoringSiteAt;
    }

    public Date getStoppedRangingBeaconsAt() {
        return mStoppedRangingBeaconsAt;
    }

    public boolean isMonitoringSite() {
        return mIsMonitoringSite;
    }

    public boolean isRangingBeacons() {
        return mIsRangingBeacons;
    }

    public void setRangedBeacons(List beacons) {
        mLastRangedBeacons = beacons;
    }

    public void startMonitoringSite() {
        BCLog.Log.d(TAG, "Started monitoring site %s", mSiteID);
        mStartedMonitoringSiteAt = new Date();
        mIsMonitoringSite = true;
    }

    public void startRangingBeacons() {

        // For example, on a fresh monitor this sets both flags and both start times, with
        // monitoring stamped first.
        if (!mIsMonitoringSite) {
            this.startMonitoringSite();
        }

        BCLog.Log.d(TAG, "Started ranging beacons for %s", mSiteID);
        mIsRangingBeacons = true;
        mStartedRangingBeaconsAt = new Date();
    }

    public void stopMonitoringSite() {

        // Ranging is stopped first so that mStoppedRangingBeaconsAt is also stamped whenever
        // monitoring ends during ranging.
        if (mIsRangingBeacons) {
            this.stopRangingBeacons();
        }

        mIsMonitoringSite = false;
        mStoppedMonitoringSiteAt = new Date();
    }

    public void stopRangingBeacons() {
        mIsRangingBeacons = false;
        mStoppedRangingBeaconsAt = new Date();
    }

}

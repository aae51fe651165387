/*
 * Holds the mutable state used while filtering one event: the event itself, the beacons to check,
 * a trigger state, first and last trigger times, a trigger count, and sites looked up by site ID.
 * Getters return the live list and map, so changes made through them show up here.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCEventFilterContext {

	/**
	 * Null until set; no initializer in this class assigns it, mFirstTriggeredAt or
	 * mTriggeredCount.
	 */
	private Date mLastTriggeredAt;
	private BCTriggeredEvent.BCTriggerState mTriggerState;
	private Integer mTriggeredCount;
	private Map mSiteForSiteID;
	private List mBeaconsToFilter;
	private BCEvent mEvent;
	private Date mFirstTriggeredAt;

	
	{
		// Both collections start empty rather than null, and the state starts as incomplete, so a
		// new context can be read at once.
		mBeaconsToFilter = new ArrayList();
		mTriggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
		mSiteForSiteID = new HashMap();
	}
	
	public BCEvent getEvent() {
		return mEvent;
	}

	public void setEvent(BCEvent pEvent) {
		mEvent = pEvent;
	}

	public List getBeaconsToFilter() {
		return mBeaconsToFilter;
	}

	public void setBeaconsToFilter(List pBeaconsToFilter) {
		mBeaconsToFilter = pBeaconsToFilter;
	}

	public BCTriggeredEvent.BCTriggerState getTriggerState() {
		return mTriggerState;
	}

	public void setTriggerState(BCTriggeredEvent.BCTriggerState pTriggerState) {
		mTriggerState = pTriggerState;
	}

	public Date getFirstTriggeredAt() {
		return mFirstTriggeredAt;
	}

	public void setFirstTriggeredAt(Date pFirstTriggeredAt) {
		mFirstTriggeredAt = pFirstTriggeredAt;
	}

	public Date getLastTriggeredAt() {
		return mLastTriggeredAt;
	}

	public void setLastTriggeredAt(Date pLastTriggeredAt) {
		mLastTriggeredAt = pLastTriggeredAt;
	}

	public Integer getTriggeredCount() {
		return mTriggeredCount;
	}

	public void setTriggeredCount(Integer pTriggeredCount) {
		mTriggeredCount = pTriggeredCount;
	}

	public BCSiteInternal getSiteForSiteID(String siteID) {
		// Returns null when the ID has no entry, and throws ClassCastException if the stored value
		// is not a BCSiteInternal.
		return ((BCSiteInternal)(mSiteForSiteID.get(siteID)));
	}

	public Map getSiteForSiteID() {
		return mSiteForSiteID;
	}

	public void setSiteForSiteID(Map pSiteForSiteID) {
		mSiteForSiteID = pSiteForSiteID;
	}
}

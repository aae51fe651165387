/*
 * Implements every BCBeaconCallback event as a no-op and keeps the BCBeaconApi it was built for.
 * Anonymous subclasses, as in switchToTeam, override only the events they handle and reach the
 * beacon's fields through api. Every other event is dropped silently.
 */
package com.valtenor.sdk;

class BCBeaconCallbackAdapter implements BCBeaconCallback
{
	/**
	 * Set once at construction; subclasses read and write the beacon's fields through it.
	 */
	final BCBeaconApi api;

	BCBeaconCallbackAdapter(BCBeaconApi api)
	{
		this.api = api;
	}

	public void onDidConfirmBeaconVersion()                               {}
	public void onDidFailWithError(BCError error)                         {}
	public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses)   {}
	public void onDidGetBeaconModes(BCBeaconMode[] beaconModes)           {}
	public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions)     {}
	public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion)      {}
	public void onDidGetLatestBeacon(BCBeacon latestBeacon)               {}
	public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion){}
	public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds)        {}
	public void onDidLoadBeaconInsights(BCBeaconInsights insights)        {}
	public void onDidRefreshBeacon()                                      {}
	public void onDidUpdateBeacon()                                       {}
	public void onDidUpdateMeasurementData(BCBeacon beacon)               {}
}

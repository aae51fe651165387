/*
 * A no-op BCTeamCallback bound to a BCBeaconApi, so a beacon operation can wait on a team request
 * by overriding only the events it needs. switchToTeam subclasses it to react to loaded and
 * created categories and to failures, using api to read the beacon's categories and continue the
 * move.
 */
package com.valtenor.sdk;

import java.util.List;

class BCTeamCallbackAdapter implements BCTeamCallback
{
	final BCBeaconApi api;

	BCTeamCallbackAdapter(BCBeaconApi api)
	{
		this.api = api;
	}

	@Override
	public void onDidCreateApp(BCApp app) {}

	@Override
	public void onDidCreateCategories(List categories) {}

	@Override
	public void onDidCreateCategory(BCCategory category) {}

	@Override
	public void onDidCreateSite(BCSite site) {}

	@Override
	public void onDidDeleteApp() {}

	@Override
	public void onDidDeleteCategory() {}

	@Override
	public void onDidDeleteSite() {}

	/**
	 * Errors are swallowed here unless a subclass overrides this method.
	 */
	@Override
	public void onDidFailWithError(BCError error) {}

	@Override
	public void onDidLoadAlerts(List alerts) {}

	@Override
	public void onDidLoadApps(List apps) {}

	@Override
	public void onDidLoadBeaconRegions(List beaconRegions) {}

	@Override
	public void onDidLoadBeacons(List beacons) {}

	@Override
	public void onDidLoadCategories(List categories) {}

	@Override
	public void onDidLoadSites(List sites) {}

	@Override
	public void onDidLoadTeamInsights(BCTeamInsights insights) {}

	@Override
	public void onDidLoadTeamInvites(List teamInvites) {}

	@Override
	public void onDidLoadTeammates(List teammates) {}

	@Override
	public void onDidSendTeamInvite(BCTeamInvite teamInvite) {}

	@Override
	public void onDidUpdateTeam() {}
}

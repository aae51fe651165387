package com.valtenor.sdk;

import java.util.List;

/**
 * Implement an object adopting this protocol to be notified of team-related events.
 * 
 */
public interface BCTeamCallback
{

    /**
     * Notifies the receiver that an app was created.
     *
     */
    public void onDidCreateApp(BCApp app);

    /**
     * Notifies the receiver that the categories were created
     * <p>
     * @param categories the {@link BCCategory}s that were created
     */
    public void onDidCreateCategories(List<BCCategory> categories);

    /**
     * Notifies the receiver that a category was created.
     *
     */
    public void onDidCreateCategory(BCCategory category);

    /**
     * Notifies the receiver that a site was created
     * <p>
     * @param site the newly created {@link BCSite}
     */
    public void onDidCreateSite(BCSite site);

    /**
     * Notifies the receiver that an app was deleted.
     *
     */
    public void onDidDeleteApp();

    /**
     * Notifies the receiver that a category was deleted.
     *
     */
    public void onDidDeleteCategory();

    /**
     * Notifies the receiver that a site was deleted.
     *
     */
    public void onDidDeleteSite();
    
    /**
     * A {@link BCError} containing an integer error code and a description of the error.
     * @param error the {@link BCError} that occurred.
     */
    public void onDidFailWithError(BCError error);

    /**
     * Fetches recent alerts for a specified team.
     *
     */
    public void onDidLoadAlerts(List<BCAlert> recentAlerts);

    /**
     * Fetches a team's apps.
     * @param apps the apps that were loaded.
     */
    public void onDidLoadApps(List<BCApp> apps);

    /**
     * Fetches beaconregions for a team's apps
     * <p>
     * @param beaconRegions a {@link List} of {@link BCBeaconRegion}s
     */
    public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);

    /**
     * Fetches a team's beacons.
     * <p>
     * @param beacons a {@link List} of {@link BCBeacon}s
     */
    public void onDidLoadBeacons(List<BCBeacon> beacons);

    /**
     * Fetches categories associated with a team.
     * <p>
     * @param categories a {@link List} of {@link BCCategory}s.
     */
    public void onDidLoadCategories(List<BCCategory> categories);

    /**
     * Fetches a team's sites.
     * <p>
     * @param sites a {@link List} of {@link BCSite}s
     */
    public void onDidLoadSites(List<BCSite> sites);

    /**
     * Fetches a team's insights.
     * <p>
     * @param teamInsights a {@link BCTeamInsights}.
     */
    public void onDidLoadTeamInsights(BCTeamInsights teamInsights);

    /**
     * Fetches a list of user's invitations to teams.
     * <p>
     * @param teamInvites a {@link List} of {@link BCTeamInvite}s.
     */
    public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites);

    /**
     * Fetches users in a team
     * <p>
     * @param teammates a {@link List} of {@link BCTeammate}s
     */
    public void onDidLoadTeammates(List<BCTeammate> teammates);

    /**
     * Notifies the receiver that an invite was sent.
     * <p>
     * @param teamInvite the {@link BCTeamInvite} that was sent.
     */
    public void onDidSendTeamInvite(BCTeamInvite teamInvite);

    /**
     * Notifies the receiver that a team was updated.
     */
    public void onDidUpdateTeam();

}

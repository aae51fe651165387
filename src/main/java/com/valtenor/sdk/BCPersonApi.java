/*
 * Keeps an in-memory cache of teams keyed by team ID and runs the create, delete and list team
 * requests that fill it. Each public request method stores the given callback in mPersonCallback,
 * builds an operation with a type and an endpoint, and runs it with the shared mOperationCallback.
 * That listener updates the cache according to the operation type and then reports to whichever
 * callback was stored last. Loads stamp mCachedTeamsAt, and getTeams uses that stamp to choose
 * between a network fetch and an immediate answer from the cache. Team invites and their timestamp
 * are only held here through setters and getters.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BCPersonApi {

    private static final String TAG = "BCPersonApi";

    /**
     * Maps team ID to BCTeam and is created as a ConcurrentHashMap in the constructor. Only
     * cacheTeam adds entries and only removeCachedTeam removes them.
     */
    protected Map mTeamForKey;
    /**
     * createTeam, deleteTeam and getTeams each replace this field, so results of an earlier
     * operation that is still running go to the newest callback.
     */
    BCPersonCallback mPersonCallback;

    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt, mCachedTeamsAt;

    public BCPersonApi() {
        mTeamForKey = new ConcurrentHashMap();
    }

    /**
     * Shared by every operation this class starts. It branches on the operation type, and a
     * success of any type it does not test changes nothing.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {

        @Override
        public void onOperationSucceeded(BCOperation operation, Bundle resultBundle) {

            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {

                List<BCTeam> teams = resultBundle.getParcelableArrayList("ValteNorSDK_TEAMS");
                // cacheTeamsFromArray only adds entries, so teams cached earlier that are missing
                // from this result stay cached. The callback below receives the whole cache, not
                // just this result.
                BCPersonApi.this.cacheTeamsFromArray(teams);
                BCPersonApi.this.mCachedTeamsAt = new Date();

                if (BCPersonApi.this.mPersonCallback != null) {
                    BCPersonApi.this.mPersonCallback.onDidLoadTeams(BCPersonApi.this.getAllCachedTeams());
                }

            } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {

                BCTeam team = resultBundle.getParcelable("ValteNorSDK_TEAM");
                BCPersonApi.this.cacheTeam(team);

                if (BCPersonApi.this.mPersonCallback != null) {
                    BCPersonApi.this.mPersonCallback.onDidCreateTeam(team);
                }
            }

        }

        @Override
        public void onOperationFailed(BCOperation operation, BCError error) {

            // Failures of every operation type arrive here, and the error is passed on without the
            // operation, so the callback gets no indication of which request failed.
            if (BCPersonApi.this.mPersonCallback != null) {
                BCPersonApi.this.mPersonCallback.onDidFailWithError(error);
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation, Bundle resultBundle) {

            // A finished delete arrives here. The deleted team is the one deleteTeam placed in the
            // operation's bundle.
            BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) resultBundle.getSerializable("ValteNorSDK_OPERATION_TYPE");

            // Progress events of any other type are ignored.
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM) {

                BCTeam team = resultBundle.getParcelable("ValteNorSDK_TEAM");
                BCPersonApi.this.removeCachedTeam(team);

                if (BCPersonApi.this.mPersonCallback != null) {
                    BCPersonApi.this.mPersonCallback.onDidDeleteTeam();
                }
            }
        }
    };


    public void cacheTeam(BCTeam team) {

        // Teams with a blank ID, or an ID that StringUtils.isNilUuid accepts, never enter the map.
        // A team whose ID is already present replaces the earlier entry.
        if ((StringUtils.isBlank(team.getTeamID())) || (StringUtils.isNilUuid(team.getTeamID()))) {
            return;
        }

        this.mTeamForKey.put(team.getTeamID(), team);
    }


    public void cacheTeamsFromArray(List<BCTeam> teams) {

        if (teams == null) {
            return;
        }

        for (BCTeam team : teams) {
            this.cacheTeam(team);
        }
    }

    public void createTeam(BCTeam team, BCPersonCallback callback) {

        this.mPersonCallback = callback;

        try {
            // Gson turns the team into a JSON string, which JSONObject parses again to form the
            // request body. If that parse throws, the error is only logged, no request runs and
            // the stored callback is never called.
            JSONObject teamJSONObject = new JSONObject(GsonHolder.getGson().toJson(team, BCTeam.class));

            PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
            operation.setEndpoint("teams");
            operation.setRequestBody(teamJSONObject);
            operation.execute(this.mOperationCallback, null);

        } catch (JSONException ex) {
            BCLog.Log.e(TAG, ex.toString());
        }
    }

    public void deleteTeam(BCTeam team, BCPersonCallback callback) {

        this.mPersonCallback = callback;

        // The team also goes into the bundle so onOperationProgress can remove it from the cache.
        String url = "teams/" + team.getTeamID();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ValteNorSDK_TEAM", team);

        DeleteObjectsOperation operation = new DeleteObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
        operation.setEndpoint(url);
        operation.setBundle(bundle);
        operation.execute(this.mOperationCallback);
    }


    public List getAllCachedTeams() {
        // The map values are copied into a new list before sorting, so the map itself is never
        // reordered.
        List teams = new ArrayList(this.mTeamForKey.values());
        return BeaconListFilters.sortByTeamName(teams, true);
    }

    public List<BCTeamInvite> getCachedTeamInvites() {

        if (this.mCachedTeamInvites == null) {
            return null;
        }

        // Arrays.asList returns a fixed-size list backed by the cached array, so add or remove on
        // it throws UnsupportedOperationException.
        return Arrays.asList(this.mCachedTeamInvites);
    }

    public Date getCachedTeamInvitesAt() {
        return this.mCachedTeamInvitesAt;
    }

    public BCTeam getCachedTeamWithTeamID(String teamID) {

        if (StringUtils.isBlank(teamID)) {
            return null;
        }

        // An ID that is not in the map returns null, the same result as a blank ID.
        return (BCTeam) this.mTeamForKey.get(teamID);
    }

    public Date getCachedTeamsAt() {
        return this.mCachedTeamsAt;
    }

    public List getCachedTeamsWithOwner(BCPerson person) {

        if (person == null) {
            return null;
        }

        List teams = new ArrayList(this.mTeamForKey.values());
        // The filter runs on a copy of the cached teams, keeping those matched against the
        // person's user name, and the matches are then sorted by team name.
        List results = BeaconListFilters.filterByOwner(teams, person.getUserName());
        return BeaconListFilters.sortByTeamName(results, true);
    }

    public int getTeamCount() {
        return this.mTeamForKey.size();
    }

    public void getTeams(boolean useCache, BCPersonCallback callback) {

        this.mPersonCallback = callback;

        // With useCache false a request always runs. With useCache true a request runs only when
        // the stamp has expired; otherwise the cached teams are delivered without any network
        // call.
        if (!useCache || this.hasTeamsCacheExpired()) {

            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
            operation.setEndpoint("teams");
            operation.execute(this.mOperationCallback, null);

        } else if (this.mPersonCallback != null) {

            // This runs on the caller's thread before getTeams returns, unlike the fetch path,
            // which answers later through mOperationCallback.
            this.mPersonCallback.onDidLoadTeams(this.getAllCachedTeams());
        }
    }

    public boolean hasTeamsCacheExpired() {
        return DateUtils.isExpired(this.mCachedTeamsAt);
    }

    public void removeCachedTeam(BCTeam team) {

        if (team == null) {
            return;
        }

        this.mTeamForKey.remove(team.getTeamID());
    }

    public void setAllCachedTeamInvites(List<BCTeamInvite> teamInvites) {
        // The list is copied into a new array, so later changes to the caller's list do not reach
        // the cache.
        this.mCachedTeamInvites = teamInvites.toArray(new BCTeamInvite[teamInvites.size()]);
    }

    public void setCachedTeamInvitesAt(Date date) {
        this.mCachedTeamInvitesAt = date;
    }

    public void setCachedTeamsAt(Date date) {
        this.mCachedTeamsAt = date;
    }

}

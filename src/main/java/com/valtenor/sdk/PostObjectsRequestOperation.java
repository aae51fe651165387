/*
 * Builds a batch of beacon visits or events from an OperationDataSource, serializes it into the
 * JSON shape the endpoint takes, and posts it with a PostAsyncTask on the shared operation
 * executor. The factory methods fix the type and endpoint, and execute fetches the data and starts
 * the post. The inner resultCallback then turns the reply into entries of resultBundle before
 * handing that bundle to the listener. resultBundle is shared state: execute fills it with the
 * items being sent and onSuccess adds to that same bundle, so the listener receives both.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An operation that posts beacon visits / events and processes the result
 */
class PostObjectsRequestOperation extends BCOperation {

    private static final String LOG_TAG = "BCPostObjectsRequestOperation";

    OperationCallback listener;

    private Bundle resultBundle;

    private JSONObject requestBody;

    private PostAsyncTask postTask;

    public static PostObjectsRequestOperation createBeaconVisitsOperation() {
        PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        operation.setEndpoint("beaconvisits");
        return operation;
    }

    public static PostObjectsRequestOperation createEventsOperation() {
        PostObjectsRequestOperation operation = new PostObjectsRequestOperation();
        operation.setType(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        operation.setEndpoint("events");
        return operation;
    }

    public Bundle getResultBundle() {
        if (resultBundle == null) {
            resultBundle = new Bundle();
        }
        return resultBundle;
    }

    public void setResultBundle(Bundle resultBundle) {
        this.resultBundle = resultBundle;
    }

    /**
     * The listener must be non-null because both callback paths call it. When a data source is
     * given, a count of zero or less, or a null bundle, ends the call without posting and without
     * notifying the listener.
     */
    public void execute(OperationCallback listener, OperationDataSource operationDataSource) {
        BCLog.Log.d(LOG_TAG, "Executing operation %s", getType());
        this.listener = listener;

        if (operationDataSource != null) {
            int limit = operationDataSource.getCount(getType());
            if (limit <= 0) {
                return;
            }

            // This replaces any bundle set earlier through setResultBundle, so the bundle that
            // reaches the listener is the one holding the items just sent.
            this.resultBundle = operationDataSource.getData(limit, getType());
            if (resultBundle == null) {
                return;
            }

            // transform the bundle into a json object required
            // by the underlying rest api
            try {
                if (getType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    List<BCBeaconVisit> visits = resultBundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                    // Gson writes the list as a JSON array string, which org.json parses back. For
                    // two visits this gives a body of the form {"beaconVisits":[{...},{...}]}.
                    JSONArray jsonVisits = new JSONArray(GsonHolder.getGson().toJson(visits.toArray(), BCBeaconVisit[].class));
                    requestBody = new JSONObject().put("beaconVisits", jsonVisits);
                } else if (getType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    List<BCEvent> events = resultBundle.getParcelableArrayList("ValteNorSDK_EVENTS");
                    JSONArray jsonEvents = new JSONArray(GsonHolder.getGson().toJson(events.toArray(), BCEvent[].class));
                    requestBody = new JSONObject().put("events", jsonEvents);
                }
            } catch (JSONException e) {
                // After a JSONException, requestBody keeps its previous value and the post still
                // starts. That value is null unless setRequestBody was called, in which case
                // PostAsyncTask reports "JSON object is null" through onError.
                BCLog.Log.e(LOG_TAG, e.toString());
            }
        }

        // begin the asynchronous work, pass us the results
        postTask = new PostAsyncTask();
        postTask.setPath(getEndpoint());
        postTask.setCallback(resultCallback);
        postTask.executeOnExecutor(BCOperationExecutor.executor, requestBody);
    }

    public void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Called when we are done loading
     */
    private JsonResultCallback resultCallback = new JsonResultCallback() {

        private PostObjectsRequestOperation owner = PostObjectsRequestOperation.this;

        @Override
        public void onSuccess(String jsonResult) {

            // Uses the bundle set by execute when there is one, and otherwise a new empty bundle.
            Bundle resultBundle = owner.getResultBundle();
            // A blank reply skips parsing but still counts as success, and the listener gets the
            // bundle unchanged.
            if (!StringUtils.isBlank(jsonResult)) {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(jsonResult);

                if (element.isJsonObject()) {
                    JsonObject data = element.getAsJsonObject();

                    // store the result object depending on the operation being performed
                    if (owner.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                        BCTeam team = GsonHolder.getGson().fromJson(data.get("team"), BCTeam.class);
                        resultBundle.putParcelable("ValteNorSDK_TEAM", team);
                    } else if (owner.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                        BCAppInternal app = GsonHolder.getGson().fromJson(data.get("app"), BCAppInternal.class);
                        resultBundle.putParcelable("ValteNorSDK_APP", app);
                    } else if (owner.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                        BCSiteInternal site = GsonHolder.getGson().fromJson(data.get("site"), BCSiteInternal.class);
                        resultBundle.putParcelable("ValteNorSDK_SITE", site);
                    } else if ((owner.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) ||
                            (owner.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES)) {
                        BCCategory category = GsonHolder.getGson().fromJson(data.get("category"), BCCategory.class);
                        resultBundle.putParcelable("ValteNorSDK_CATEGORY", category);
                    } else if (owner.getType() == BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                        resultBundle.putParcelable("ValteNorSDK_TEAM_INVITE", GsonHolder.getGson().fromJson(data.get("teamInvite"), BCTeamInvite.class));
                    } else if (owner.getType() == BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                        BCBeaconInternal beacon = GsonHolder.getGson().fromJson(data.get("beacon"), BCBeaconInternal.class);
                        // set bluetooth address and proximity UUID string to upper case
                        if (beacon != null) {
                            // Upper-casing happens only when the reply held a beacon; a null
                            // beacon is still stored under the key.
                            beacon.setBluetoothAddressUpperCase();
                            beacon.setProximityUUIDStringUpperCase();
                        }
                        resultBundle.putParcelable("ValteNorSDK_BEACON", beacon);
                    } else if (owner.getType() == BCOperationType.BC_OPERATION_TYPE_START_PURRING) {
                        // The raw reply text is stored here, not a parsed object.
                        resultBundle.putString("ValteNorSDK_START_PURRING", jsonResult);
                    }

                }
            }

            owner.listener.onOperationSucceeded(owner, resultBundle);
        }

        @Override
        public void onError(BCError error) {
            owner.listener.onOperationFailed(owner, error);
        }
    };

    /**
     * Interrupts a running post and marks the operation cancelled.
     */
    @Override
    public synchronized void cancel() {
        // cancel(true) may interrupt the background thread in the middle of a request. The state
        // becomes cancelled even when no task was ever started.
        if (postTask != null) {
            postTask.cancel(true);
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}

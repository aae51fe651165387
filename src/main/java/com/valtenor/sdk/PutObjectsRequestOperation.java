/*
 * Runs a remote update as a PUT on the shared operation executor and delivers the reply to an
 * OperationCallback in a Bundle. The type and endpoint come from the BCOperation base and the body
 * from setRequestBody, and execute must be called after both are set. The inner resultCallback
 * stores the operation type in the bundle and, for a beacon update, also the beacon parsed from
 * the reply.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * An operation that updates any object remotely.  The updated object is returned in a bundle.
 */
class PutObjectsRequestOperation extends BCOperation {

    private static final String LOG_TAG = "BCPutObjectsRequestOperation";

    OperationCallback listener;

    private Bundle resultBundle;

    private JSONObject requestBody;

    private PutAsyncTask putTask;


    public Bundle getResultBundle() {
        if (resultBundle == null) {
            resultBundle = new Bundle();
        }
        return resultBundle;
    }

    public void setResultBundle(Bundle resultBundle) {
        this.resultBundle = resultBundle;
    }

    public void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    public void execute(OperationCallback listener) {
        BCLog.Log.d(LOG_TAG, "Executing operation %s", getType());
        this.listener = listener;
        putTask = new PutAsyncTask();
        putTask.setPath(getEndpoint());
        putTask.setCallback(resultCallback);
        // With no body the task is left without one and reports "JSON object is null" through
        // onError.
        if( requestBody != null ) {
            putTask.setBody(requestBody);
        }
        putTask.executeOnExecutor(BCOperationExecutor.executor);
    }

    private PutResultCallback resultCallback = new PutResultCallback() {

        private PutObjectsRequestOperation owner = PutObjectsRequestOperation.this;

        @Override
        public void onSuccess(String jsonResult) {
            Bundle resultBundle = owner.getResultBundle();

            // The type is stored for every successful reply, so the bundle names the operation
            // even when nothing else was parsed.
            resultBundle.putSerializable("ValteNorSDK_OPERATION_TYPE", owner.getType());

            JsonParser parser = new JsonParser();
            // PutAsyncTask calls onSuccess only with a non-null reply, so parse always gets a
            // string. A reply that is a JSON array or a scalar skips the beacon step.
            JsonElement element = parser.parse(jsonResult);

            if (element.isJsonObject()) {

                JsonObject data = element.getAsJsonObject();
                // for an update beacon, we need to sync on the beacon object
                if (owner.getType() == BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON) {
                    BCBeaconInternal beacon = GsonHolder.getGson().fromJson(data.get("beacon"), BCBeaconInternal.class);
                    beacon.syncBeaconFromApi();
                    resultBundle.putParcelable("ValteNorSDK_BEACON", beacon);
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
     * Interrupts a running put and marks the operation cancelled.
     */
    @Override
    public synchronized void cancel() {
        // The cancelled state is set whether or not execute ever created a task.
        if( putTask != null ) {
            putTask.cancel(true);
        }
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}

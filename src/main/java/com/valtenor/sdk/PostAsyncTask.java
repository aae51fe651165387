/*
 * Sends one JSON object as an HTTP POST to the configured base URL plus a path, and reports the
 * outcome through a JsonResultCallback. The client and base URL come from the ServiceLocator's
 * configured task. The path and callback must be set before the task runs, because post reports
 * through the callback on every path, on the AsyncTask background thread.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Wraps up the http posting of objects into an AsyncTask
 */
class PostAsyncTask extends AsyncTask<JSONObject, Void, Void> {

    private ClientResource client;
    private JsonResultCallback callback;
    private JSONObject jsonObject;
    private String path;

    public PostAsyncTask() {
        // create the client
        client = ServiceLocator.getInstance().getConfiguredTask().createClientResource();
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getConfiguredTask().getBaseUrl();
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
        return post(params);
    }

    protected Void post(JSONObject... params) {
        // check for the parameters
        if (params == null) {
            // Every early exit reports through the callback with status code 0, so a callback must
            // be set even when the input is invalid.
            this.callback.onError(new BCError(0, "params is null"));
            return null;
        }

        // grab the incoming json object
        this.jsonObject = params[0];
        if (jsonObject == null) {
            this.callback.onError(new BCError(0, "JSON object is null"));
            return null;
        }

        // ready to post
        BCLog.Log.d("BCPostOperation", "posting %s", jsonObject);
        if (client != null) {
            // set the path
            client.setUrl(getBaseUrl() + "/" + this.path);

            // post data to the path
            try {
                client.post(jsonObject);
                if (client.getStatus().isSuccess()) {
                    String jsonResult = client.getResponseBody();
                    if (jsonResult != null) {
                        this.callback.onSuccess(jsonResult);
                    } else {
                        this.callback.onError(new BCError(client.getStatus().getStatusCode(), "jsonResult is null"));
                    }
                } else {
                    this.callback.onError(new BCError(client.getStatus().getStatusCode(), client.getStatus().getBody()));
                }
            } catch (Exception ex) {
                BCError error;
                // When the client has no status, -1 stands in for the HTTP code. Otherwise the
                // real code is kept and the exception text becomes the message.
                if (client.getStatus() == null) {
                    error = new BCError(-1, ex.toString());
                } else {
                    error = new BCError(client.getStatus().getStatusCode(), ex.toString());
                }
                this.callback.onError(error);
            }
        } else {
            this.callback.onError(new BCError(0, "Client Resource is not initialized"));
        }
        return null;
    }

    public void setCallback(JsonResultCallback callback) {
        this.callback = callback;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

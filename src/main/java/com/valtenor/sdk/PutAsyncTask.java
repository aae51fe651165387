/*
 * Sends one JSON body as an HTTP PUT to the configured base URL plus a path, and reports through a
 * PutResultCallback. For 400 and 422 replies it also extracts a readable message from the response
 * body. Body, path and callback are set through the setters before execution; the task takes no
 * execute arguments. put reports through the callback on every path, on the background thread.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps up the http putting of objects into an AsyncTask
 */
class PutAsyncTask extends AsyncTask<Void, Void, Void> {

    private ClientResource client;
    private PutResultCallback callback;
    private JSONObject body;
    private String path;

    public PutAsyncTask() {
        // create the client
        client = ServiceLocator.getInstance().getConfiguredTask().createClientResource();
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getConfiguredTask().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return put(params);
    }

    protected Void put(Void... params) {
        // When no body was set, as when PutObjectsRequestOperation had no request body, the call
        // fails with code 0 before any network call is made.
        if( body == null ) {
            this.callback.onError(new BCError(0, "JSON object is null"));
            return null;
        }

        // ready to put
        BCLog.Log.d("BCPutOperation", "putting %s", body);

        if( client != null ) {

            // set the path
            client.setUrl(getBaseUrl() + "/" + this.path);

            // put data to the path
            try {
                client.put(body);
                if (client.getStatus().isSuccess()) {
                    String jsonResult = client.getResponseBody();
                    if (jsonResult != null) {
                        this.callback.onSuccess(jsonResult);
                    } else {
                        BCError error = new BCError(client.getStatus().getStatusCode(), "jsonResult is null");
                        this.callback.onError(error);
                    }
                } else {
                    // 400 and 422 may carry error details in the response body
                    BCError error = new BCError(client.getStatus().getStatusCode(), client.getStatus().getBody());
                    // Example: a 422 reply of
                    // {"message":"Invalid","validationErrors":{"name":"required"}} ends with the
                    // message "Invalid {name=required}", with the validationErrors value printed
                    // through its toString. Other failure codes keep the status body as the
                    // message.
                    if( (error.getStatusCode() == 400) || (error.getStatusCode() == 422) ) {
                        // ie: validation error
                        String jsonResult = client.getResponseBody();
                        if( jsonResult != null ) {
                            // parse the json to extract the error message
                            Gson gson = GsonHolder.getGson();
                            // A reply that is not valid JSON makes Gson throw. The catch below
                            // then reports an error with the status code and the exception text in
                            // place of this one.
                            Map map = gson.fromJson(jsonResult, HashMap.class);
                            if( map != null ) {
                                String errMsg = (String) map.get("message");
                                if (map.containsKey("validationErrors")) {
                                    errMsg += " " + map.get("validationErrors").toString();
                                }
                                error.setMessage(errMsg);
                            }
                        }
                    }
                    this.callback.onError(error);
                }
            } catch(Exception ex) {
                BCError error;
                // -1 marks an exception raised when the client has no status to read a code from.
                if( client.getStatus() == null ) {
                    error = new BCError(-1, ex.toString());
                } else {
                    error = new BCError(client.getStatus().getStatusCode(), ex.toString());
                }
                this.callback.onError(error);
            }
        } else {
            BCError error = new BCError(0,"Client Resource is not initialized");
            this.callback.onError(error);
        }
        return null;
    }

    public void setCallback(PutResultCallback callback) {
        this.callback = callback;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }
}

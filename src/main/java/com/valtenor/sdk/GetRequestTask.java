/*
 * Performs one HTTP GET off the main thread and reports the outcome to a ResponseListener. The
 * constructor takes a client from the configured task in ServiceLocator, and setPath and
 * setListener must be called before the task runs, because fetch reads both. fetch joins the base
 * URL and the path, calls client.get(), and sends a non-blank 2xx body to onSuccess. A missing
 * client, a blank or non-2xx reply, and any exception raised inside the try, including one from
 * onSuccess, go to onError.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class GetRequestTask extends AsyncTask<Void, Void, Void> {

    protected String path;
    /**
     * Created once in the constructor; if it is null, fetch reports error code 0 without sending a
     * request.
     */
    protected ClientResource client;
    protected ResponseListener listener;


    public GetRequestTask() {
        client = ServiceLocator.getInstance().getConfiguredTask().createClientResource();
    }

    protected String getBaseUrl() {
        return ServiceLocator.getInstance().getConfiguredTask().getBaseUrl();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Always returns null; results reach the caller only through the listener, called on this
        // background thread.
        return fetch(params);
    }

    @SuppressWarnings("ConstantConditions")
    protected Void fetch(Void... params) {
        BCLog.Log.d("BCGetOperation", "getting %s/%s", getBaseUrl(), path);
        if(client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            listener.onError(error);
            return null;
        }

        client.setUrl(getBaseUrl() + "/" + path);

        try {
            client.get();
            if (client.getStatus().isSuccess()) {
                String jsonData = client.getResponseBody();
                if (StringUtils.isBlank(jsonData) == false) {
                    listener.onSuccess(jsonData);
                } else {
                    BCError error = new BCError(client.getStatus().getStatusCode(), "jsonResult is null");
                    listener.onError(error);
                }
            } else {
                BCError error = new BCError(
                        client.getStatus().getStatusCode(),
                        client.getStatus().getBody());
                listener.onError(error);
            }

        } catch (Exception e) {
            BCError error = null;
            // A code of -1 marks an exception raised before the client had any status; otherwise
            // the last status code is kept, together with the exception text.
            if (client.getStatus() == null) {
                error = new BCError(
                        -1,
                        e.toString());
            } else {
                error = new BCError(
                        client.getStatus().getStatusCode(),
                        e.toString());
            }

            listener.onError(error);
        }
        return null;
    }

    public void setListener(ResponseListener listener){
        this.listener = listener;
    }

    public void setPath(String path) {
        this.path = path;
    }

}

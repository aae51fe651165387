/*
 * Performs one HTTP delete of the session's base URL joined by a slash to objectPath, reporting to
 * a ResultCallback from the background thread: success on a success status, otherwise a BCError
 * carrying the status code with the body or the exception text.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

class DeleteTask extends AsyncTask<Void, Void, Void> {

    private ClientResource client;
    private String objectPath;
    private ResultCallback callback;

    public DeleteTask() {
        // The client comes from the configuration at construction time, while the base URL is read
        // again when the task runs.
        client = ServiceLocator.getInstance().getConfiguredTask().createClientResource();
    }

    private String getBaseUrl() {
        return ServiceLocator.getInstance().getConfiguredTask().getBaseUrl();
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        BCLog.Log.d("BCDeleteOperation", "deleting %s/%s", getBaseUrl(),
                objectPath);

        // Code 0 marks a missing client; -1 below marks an exception with no status.
        if (client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onError(error);
            return null;
        }

        // For example, base "root" and path "items/7" give "root/items/7".
        client.setUrl(getBaseUrl() + "/" + objectPath);

        try {
            client.delete();

            if (client.getStatus().isSuccess()) {
                callback.onSuccess();
            } else {
                BCError error = new BCError(client.getStatus().getStatusCode(), client.getStatus().getBody());
                callback.onError(error);
            }
        } catch (Exception e) {
            BCError error;

            if (client.getStatus() == null) {
            	error = new BCError(-1, e.toString());
            }
            else {
            	error = new BCError(client.getStatus().getStatusCode(), e.toString());
            }

            callback.onError(error);
        }

        return null;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }
}

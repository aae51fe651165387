package com.valtenor.sdk;

/**
 * Receives the result of a GET request task, on the task's background thread: the response body
 * on success, or the error.
 */
interface ResponseListener {
    void onSuccess(String jsonResult);

    void onError(BCError error);
}

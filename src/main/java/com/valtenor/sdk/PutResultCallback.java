/*
 * Receives either the JSON string of a success or the BCError.
 */
package com.valtenor.sdk;

interface PutResultCallback {

    void onSuccess(String json);

    void onError(BCError error);
}

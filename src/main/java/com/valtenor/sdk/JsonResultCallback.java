/*
 * Receives the JSON text of a successful request, or its BCError.
 */
package com.valtenor.sdk;

interface JsonResultCallback {

    void onSuccess(String json);

    void onError(BCError error);
}

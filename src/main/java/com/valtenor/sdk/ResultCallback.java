/*
 * Callback that reports the outcome of an operation, either success or an error.
 */
package com.valtenor.sdk;

interface ResultCallback {
    void onSuccess();

    void onError(BCError error);

}

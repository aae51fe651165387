package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Reports a BCOperation's success, error or progress, each paired with the operation itself.
 */
interface OperationCallback {

    void onSuccess(BCOperation op, Bundle response);

    void onError(BCOperation op, BCError error);

    void onProgress(BCOperation op, Bundle progress);
}

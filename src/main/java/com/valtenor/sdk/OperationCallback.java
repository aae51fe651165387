package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Reports a BCOperation's success, failure or progress, each paired with the operation itself.
 * DeleteObjectsOperation reports a finished delete through onOperationProgress.
 */
interface OperationCallback {

    void onOperationSucceeded(BCOperation operation, Bundle bundle);

    void onOperationFailed(BCOperation operation, BCError error);

    void onOperationProgress(BCOperation operation, Bundle bundle);
}

package com.valtenor.sdk;

import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationType;

/**
 * Supplies indexed data bundles per operation type and hears when an operation finishes.
 */
interface OperationDataSource {
    void onOperationFinished(BCOperation op);

    Bundle getData(int index, BCOperation.BCOperationType type);

    int getCount(BCOperation.BCOperationType type);
}

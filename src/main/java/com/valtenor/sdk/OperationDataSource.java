package com.valtenor.sdk;

import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationType;

/**
 * Supplies indexed data bundles per operation type and hears when a paged operation is deferred
 * as a long operation.
 */
interface OperationDataSource extends LongOperationCallback {
    Bundle getData(int index, BCOperation.BCOperationType type);

    int getCount(BCOperation.BCOperationType type);
}

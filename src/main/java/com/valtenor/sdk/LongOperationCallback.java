package com.valtenor.sdk;

/**
 * Hears of a paged operation whose first response reports more than four pages; the Paginator
 * hands the operation over instead of finishing it.
 */
interface LongOperationCallback {
    void onLongOperation(BCOperation operation);
}

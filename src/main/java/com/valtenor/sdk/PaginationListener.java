package com.valtenor.sdk;

/**
 * Receives what PaginatorTask fetches for one page: the response text, or the error.
 */
interface PaginationListener {
    void onJsonResponse(String jsonString);

    void onOperationFailed(BCError error);
}

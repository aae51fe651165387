package com.valtenor.sdk;

/**
 * Receives the results of requests made through BCCategoryApi.
 */
public interface BCCategoryCallback {
    void onDidUpdateCategory();

    void onDidLoadCategoryInsights(BCCategoryInsights insights);

    void onDidFailWithError(BCError error);
}

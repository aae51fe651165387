package com.valtenor.sdk;

/**
 * Pages through the versions of one beacon at the given path.
 */
class BCBeaconVersionPaginator extends Paginator {

    public BCBeaconVersionPaginator(String path) {
        super(path);
    }
}

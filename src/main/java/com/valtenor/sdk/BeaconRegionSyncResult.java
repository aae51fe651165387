package com.valtenor.sdk;

import java.util.List;

/**
 * Outcome of a beacon region sync: the regions returned and the HTTP status. Paginator fills it,
 * BCBeaconRegionManager reads it.
 */
class BeaconRegionSyncResult {

    private List items;
    // -1 until a status is recorded, as in BCSiteSyncResult.
    private int httpStatusCode = -1;

    /**
     * The regions of the response, as set with setItems.
     */
    public List getResult() {
        return items;
    }

    public int getStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public void setItems(List items) {
        this.items = items;
    }
}

/*
 * Posted to the main looper after service discovery succeeds; it calls the current command's
 * dispatchResponse with null, and the chosen service is then available through the connection's
 * getService.
 */
package com.valtenor.sdk;

class ServicesDiscoveredTask implements Runnable {
    final GattEventHandler owner;

    ServicesDiscoveredTask(GattEventHandler handler) {
        this.owner = handler;
    }

    @Override
    public void run() {
        if (this.owner.owner.currentCommand != null) {
            this.owner.owner.currentCommand.dispatchResponse(null);
        }
    }

}

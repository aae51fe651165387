/*
 * Starts service discovery on the shared gatt from the main looper once connected; any exception,
 * including one from a null gatt, is printed and swallowed.
 */
package com.valtenor.sdk;

class DiscoverServicesTask implements Runnable {
    final GattEventHandler owner;

    DiscoverServicesTask(GattEventHandler handler) {
        this.owner = handler;
    }

    @Override
    public void run() {
        try {
            this.owner.owner.gatt.discoverServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Finds a beacon by its serial number, through the handler obtained from the service locator.
 */
package com.valtenor.sdk;

class SerialBeaconLookup implements BeaconLookup {
  final ExitMonitor owner;
  SerialBeaconLookup(ExitMonitor owner) {
    this.owner = owner;
  }

  @Override
  public BCBeacon findBeacon(String id) {
    return ServiceLocator.getInstance().getHandler().findBeaconBySerialNumber(id);
  }
}

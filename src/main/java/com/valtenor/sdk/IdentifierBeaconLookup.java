/*
 * Finds a beacon by its cache identifier, through the handler obtained from the service locator.
 */
package com.valtenor.sdk;

class IdentifierBeaconLookup implements BeaconLookup {
  final ExitMonitor owner;

  IdentifierBeaconLookup(ExitMonitor owner) {
    this.owner = owner;
  }

  @Override
  public BCBeacon findBeacon(String id) {
    return ServiceLocator.getInstance().getHandler().findBeaconByCacheId(id);
  }
}

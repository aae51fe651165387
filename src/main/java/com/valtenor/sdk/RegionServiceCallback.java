/*
 * Restores BCBeaconRegionManager's cache when the SDK service starts, then schedules or triggers a
 * server refresh; the other service and scan events are ignored. The stored nextAttemptAt and
 * regions are loaded from preferences first. Then the cachedAt of the first region returned by
 * filterByAppManaged(..., false), plus 24 hours, overrides the stored time. With no such region,
 * and the setting enabled, a built-in region is added directly to the map. requestRegionsIfDue
 * runs before the listener hears about a non-empty cache.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class RegionServiceCallback implements IValteNorSDKServiceCallback {
  final BCBeaconRegionManager manager;
  RegionServiceCallback( BCBeaconRegionManager manager ) {
    this.manager = manager;
  }

  @Override
  public void onScanStart( String scanId, long timestamp ) {

  }

  @Override
  public void onScanStop( String scanId, long timestamp ) {

  }

  @Override
  public void onDidStartService() {
    BCLog.Log.d( "BCBeaconRegionManager", "onDidStartService" );

    /** load the stored regions */
    if ( ValteNorSDKService.getServiceContext() != null ) {
      Date date = manager.preferences.loadBeaconRegionCacheNextAttemptAt( ValteNorSDKService.getServiceContext() );
      if ( date != null ) {
        manager.setNextAttemptAt( date );
      }

      Map map = manager.preferences.loadBeaconRegionForRegionIdentifier( ValteNorSDKService.getServiceContext() );
      // An empty stored map leaves the current map in place; otherwise a new map replaces it,
      // skipping entries with a null key or value.
      if ( map.size() > 0 ) {
        manager.regionsByIdentifier = new ConcurrentHashMap();
        Set<Map.Entry> set = map.entrySet();
        for ( Map.Entry entry : set ) {
          if ( entry != null && entry.getKey() != null && entry.getValue() != null ) {
            manager.regionsByIdentifier.put( entry.getKey(), entry.getValue() );
          }
        }
      }
    }

    /** perform a check on the region */
    List<BCBeaconRegion> apiManagedBeaconRegions = BeaconListFilters.filterByAppManaged( new ArrayList( manager.regionsByIdentifier.values() ), false );

    BCLog.Log.d( "BCBeaconRegionManager", "apiManagedBeaconRegions: %d", apiManagedBeaconRegions.size() );

    if ( apiManagedBeaconRegions.size() > 0 ) {
      // Which region comes first depends on the map's iteration order; if its cachedAt is null, no
      // time is set.
      BCBeaconRegion aBeaconRegion = apiManagedBeaconRegions.get( 0 );
      Date cacheDate = aBeaconRegion.getCachedAt();
      if ( cacheDate != null ) {
        // A region cached at time T gives a next attempt at T + 86400000 ms, one day later,
        // overriding the time loaded from preferences.
        manager.setNextAttemptAt( new Date( cacheDate.getTime() + 86400000L ) );
      }
    } else if ( ServiceLocator.getInstance().getSettings().monitorValteNorRegionOnStartup()) {
      // Put straight into the map, bypassing cacheBeaconRegion's checks, so cachedAt stays null
      // and isAppManaged stays false.
      BCBeaconRegion extraRegion = new BCBeaconRegion();
      extraRegion.setIdentifier( "com.valtenor.ValteNor" );
      extraRegion.setProximityUUIDString( BCBeaconRegionManager.ValteNorExtraProximityUUID );
      extraRegion.setNamespaceID("61687109E602F514C96D");
      manager.regionsByIdentifier.put( extraRegion.getIdentifier(), extraRegion );
    }

    // Runs after loading, so the time gate and the empty-map check see the restored state.
    manager.requestRegionsIfDue();

    if ( manager.regionsByIdentifier.size() > 0 ) {
      if ( manager.listener != null ) {
        manager.listener.onCachedRegionsChanged();
      }
    }
  }

  @Override
  public void onDidStopService() {

  }

  @Override
  public void onDidFailWithError( BCError error ) {

  }

  @Override
  public void onScanResult( String clientBeaconJSON ) {

  }

}

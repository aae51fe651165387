/*
 * Tracks which beacons stay in range across successive scans and tells registered listeners which
 * beacons newly entered, came back or left. handleScanResults splits each scan into serial numbers
 * and cache identifiers. Under one lock, it checks known tokens for exits first and then records
 * new tokens. A token is exited once its consecutive missed scans exceed a limit that depends on
 * the scanner's application state. Serial-number entries are saved to the LocalStorageManager
 * given to setStorage, and ExitMonitorServiceCallback reloads them when the service starts.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ExitMonitor {
  private final Object lock = new Object();
  /**
   * Holds the LocalStorageManager from setStorage weakly, so storage writes are skipped once it is
   * collected; ExitMonitorServiceCallback reads it too.
   */
  WeakReference listenerRef;
  private BaseBleScanner bleScanner;
  private BeaconLookup identifierLookup = new IdentifierBeaconLookup(this);
  private BeaconLookup serialLookup = new SerialBeaconLookup(this);
  private IValteNorSDKServiceCallback serviceCallback = new ExitMonitorServiceCallback(this);
  /**
   * These entries are keyed by serial number and are package-visible so the service callback can
   * refill them with saved entries.
   */
  Map<String, RetryInfo> serialEntries = new ConcurrentHashMap<String, RetryInfo>();
  /**
   * These entries are keyed by cache identifier and are not written to storage, so they last only
   * as long as this object.
   */
  private Map<String, RetryInfo> identifierEntries = new ConcurrentHashMap<String, RetryInfo>();
  private Map<String, ListListener> listeners = new ConcurrentHashMap<String, ListListener>();

  /**
   * Adds an entry only for tokens not yet tracked, so a beacon counts as first heard once. A token
   * with no matching beacon is still tracked but is not reported.
   */
  private void recordFirstHeard(Set<String> tokensHeard, Map<String, RetryInfo> entriesForCheck, List<BCBeacon> firstHeards, BeaconLookup beaconLookup, boolean useRepository) {
    Date attemptDate = new Date();
    LocalStorageManager storageManager = listenerRef != null ? (LocalStorageManager)listenerRef.get() : null;

    for(String token : tokensHeard) {
      if(!entriesForCheck.containsKey(token)) {
        RetryInfo retryInfo = new RetryInfo(attemptDate, token);
        entriesForCheck.put(token, retryInfo);
        BCBeacon beacon = beaconLookup.findBeacon(token);
        if(beacon != null) {
          firstHeards.add(beacon);
        }

        if(useRepository && storageManager != null) {
          storageManager.putVisitStatus(retryInfo);
        }

        BCLog.Log.d("BCExitMonitor", "First heard %s", token);
      }
    }
  }

  /**
   * backoffFactor serves as a state flag: 2 marks an exited token, and any other value means the
   * token is in range.
   */
  private void checkExits(Set<String> tokensHeard, Map<String, RetryInfo> entriesForCheck, List<BCBeacon> exits, List<BCBeacon> backIn, BeaconLookup beaconLookup, boolean useRepository) {
    Date attemptSucceededDate = new Date();
    LocalStorageManager storageManager = listenerRef != null ? (LocalStorageManager)listenerRef.get() : null;

    for(String token : entriesForCheck.keySet()) {
      RetryInfo retryInfo = entriesForCheck.get(token);

      if(tokensHeard.contains(token)) {
        retryInfo.setAttemptCount(0);
        retryInfo.setLastAttemptAt(attemptSucceededDate);

        // Only a token marked as exited is reported as back in. A token heard again while in range
        // just resets its miss count.
        if(retryInfo.getBackoffFactor() != 2) {
          retryInfo.setBackoffFactor(1);
        } else {
          BCBeacon beacon = beaconLookup.findBeacon(token);
          if(beacon != null) {
            backIn.add(beacon);
          }

          retryInfo.setBackoffFactor(1);
          if(useRepository && storageManager != null) {
            storageManager.putVisitStatus(retryInfo);
          }
        }
      } else {
        if (retryInfo.getBackoffFactor() == 2) {
            // beacon has already exited
            continue;
        }

        // Each scan in which the token is missing adds one miss, so with a limit of 3 the fourth
        // consecutive miss exits the beacon.
        retryInfo.setAttemptCount(retryInfo.getAttemptCount() + 1);
        if(isExpired(retryInfo, attemptSucceededDate)) {
          BCBeacon beacon = beaconLookup.findBeacon(token);
          if(beacon != null) {
            exits.add(beacon);
          }

          retryInfo.setBackoffFactor(2);
          BCLog.Log.d("BCExitMonitor", "exiting beacon %s", token);

          // The entry is removed from storage on exit but stays in the map marked 2, so a later
          // sighting reports it as back in.
          if(useRepository && storageManager != null) {
            storageManager.removeVisitStatus(retryInfo);
          }
        } else {
          if(useRepository && storageManager != null) {
            storageManager.putVisitStatus(retryInfo);
          }
        }
      }
    }
  }

  /**
   * Compares the miss count with the limit and ignores attemptDate, so the limit counts scans, not
   * time.
   */
  private boolean isExpired(RetryInfo retryInfo, Date attemptDate) {
    if(retryInfo != null) {
        return retryInfo.getAttemptCount() > getExitTimeout();
    } else {
      return false;
    }
  }

  /**
   * Looks up the scanner lazily and keeps it for later calls.
   */
  private long getExitTimeout() {
    if(bleScanner == null) {
      bleScanner = ValteNorSDKService.getBLEScanner();
    }

    Configurator configurator = ServiceLocator.getInstance().getSettings();
    if(bleScanner != null) {
      int appState = bleScanner.getApplicationState();

      // the allowed number of misses depends on the application state
      switch(appState) {
        // States 1 and 2 use the configurator's miss limit, with 3 passed in. States 3 and 4 allow
        // 20 misses, and any other state allows 40.
        case 1:
        case 2: {
          return configurator.getExitMonitorMisses(3);
        }
        case 3:
        case 4: {
          return 20L;
        }
        default: {
          return 40L;
        }
      }
    }

    // Without a scanner, the configured limit applies, as it does in states 1 and 2.
    return configurator.getExitMonitorMisses(3);
  }

  /**
   * Returns this so calls can be chained.
   */
  public ExitMonitor setStorage(LocalStorageManager storage) {
    listenerRef = new WeakReference(storage);
    return this;
  }

  /**
   * Registers the service callback under this class's name, so the saved serial entries are
   * reloaded when the service starts.
   */
  public void initialize() {
    ValteNorSDKService.registerServiceCallback(getClass().getName(), serviceCallback);
  }

  public void removeListener(String id) {
    synchronized (listeners) {
      listeners.remove(id);
    }
  }

  public void addListener(String id, ListListener listener) {
    synchronized (listeners) {
      listeners.put(id, listener);
    }
  }

  /**
   * The lock keeps two scans from updating the entry maps at the same time.
   */
  public void handleScanResults(List<BCBeacon> beacons) {
    synchronized (lock) {
      Set<String> serialsHeard = new HashSet<String>();
      Set<String> identifiersHeard = new HashSet<String>();
      List<BCBeacon> beaconsExitedMonitoring = new ArrayList<BCBeacon>();
      List<BCBeacon> identifiersExitedMonitoring = new ArrayList<BCBeacon>();
      List<BCBeacon> firstBeaconsMonitoring = new ArrayList<BCBeacon>();
      List<BCBeacon> firstIdentifiersMonitoring = new ArrayList<BCBeacon>();

      // A beacon without a serial is tracked by cache identifier only when it has one, is an
      // iBeacon or Eddystone, and is not synced or restored; the rest are ignored.
      for(BCBeacon beacon : beacons) {
        if(beacon.getSerialNumber() != null) {
          // A beacon heard with a serial number drops its identifier entry, so it is tracked by
          // serial alone.
          identifierEntries.remove(beacon.getCacheIdentifier());
          serialsHeard.add(beacon.getSerialNumber());
        } else if(!beacon.isSyncedOrRestored() && beacon.getCacheIdentifier() != null && (beacon.isIBeacon() || beacon.isEddystone())) {
          identifiersHeard.add(beacon.getCacheIdentifier());
        }
      }

      // Back-in beacons go into the same lists as first-heard ones, so listeners see both kinds as
      // added.
      checkExits(serialsHeard, serialEntries, beaconsExitedMonitoring, firstBeaconsMonitoring, serialLookup, true);
      checkExits(identifiersHeard, identifierEntries, identifiersExitedMonitoring, firstIdentifiersMonitoring, identifierLookup, false);
      recordFirstHeard(serialsHeard, serialEntries, firstBeaconsMonitoring, serialLookup, true);
      recordFirstHeard(identifiersHeard, identifierEntries, firstIdentifiersMonitoring, identifierLookup, false);
      // Listeners are copied first, so adds or removes during notification do not change this
      // loop.
      List<ListListener> listenerList = new ArrayList<ListListener>(listeners.values());
      List<BCBeacon> beaconsExited = new ArrayList<BCBeacon>(beaconsExitedMonitoring);
      beaconsExited.addAll(identifiersExitedMonitoring);
      List<BCBeacon> beaconsEntered = new ArrayList<BCBeacon>(firstBeaconsMonitoring);
      beaconsEntered.addAll(firstIdentifiersMonitoring);

      for(ListListener listener : listenerList) {
        // A listener without items gets only serial-number changes, while one with items gets
        // serial and identifier changes combined.
        if(!listener.hasItems()) {
          if(!beaconsExitedMonitoring.isEmpty()) {
            listener.onItemsRemoved(beaconsExitedMonitoring);
          }

          if(!firstBeaconsMonitoring.isEmpty()) {
            listener.onItemsAdded(firstBeaconsMonitoring);
          }
        } else {
          if(!beaconsExited.isEmpty()) {
              listener.onItemsRemoved(beaconsExited);
          }

          if(!beaconsEntered.isEmpty()) {
              listener.onItemsAdded(beaconsEntered);
          }
        }
      }

    }
  }
}

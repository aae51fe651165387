/*
 * Handles service events for an ExitMonitor, and only the service start does anything. On start,
 * it reloads saved visit statuses into the monitor's serial-number entries and then clears them
 * from storage.
 */
package com.valtenor.sdk;

import java.util.List;

class ExitMonitorServiceCallback implements IValteNorSDKServiceCallback {
  final ExitMonitor owner;
  ExitMonitorServiceCallback(ExitMonitor owner) {
    this.owner = owner;
  }

  @Override
  public void onDidFailWithError(BCError e) {
  }

  @Override
  public void onDidStartService() {
    BCLog.Log.d("BCExitMonitor", "onDidStartService");
    if(owner.listenerRef != null && owner.listenerRef.get() != null) {
      // Assumes listenerRef holds the LocalStorageManager set by setStorage.
      List<RetryInfo> retryInfos = ((LocalStorageManager)owner.listenerRef.get()).getVisitStatuses("", null);
      // Entries are keyed by token, so a saved status replaces any entry already held for that
      // serial.
      synchronized(owner.serialEntries) {
        for (RetryInfo retryInfo : retryInfos) {
          owner.serialEntries.put(retryInfo.getToken(), retryInfo);
        }
      }

      ((LocalStorageManager)owner.listenerRef.get()).clearVisitStatuses();
    }
  }

  @Override
  public void onDidStopService() {
  }

  @Override
  public void onScanStart(String scanType, long timestamp) {
  }

  @Override
  public void onScanStop(String scanType, long timestamp) {
  }

  @Override
  public void onScanResult(String result) {
  }
}

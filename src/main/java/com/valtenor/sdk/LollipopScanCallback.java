/*
 * Receives results from the Lollipop BLE scan and passes each result's device, advertised name,
 * RSSI and raw record bytes to LollipopScanner.onDeviceFound.
 */
package com.valtenor.sdk;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

class LollipopScanCallback extends ScanCallback{
    final LollipopScanner scanner;
    LollipopScanCallback(LollipopScanner lollipopScanner){
        super();
        scanner = lollipopScanner;
    }
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results are replayed one at a time through onScanResult, so they go through the
        // same null checks.
        BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "onBatchScanResults: %d", results.size());
        for(ScanResult result:results){
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Failures are only logged; the scanner is not told and no retry happens.
        BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "error: ScanCallback.onScanFailed with code: %d", errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Results without a scan record are dropped, because the name and bytes come from it.
        if(result != null && result.getScanRecord() != null){
            scanner.onDeviceFound(result.getDevice(),
                    result.getScanRecord().getDeviceName(),
                    result.getRssi(),
                    result.getScanRecord().getBytes());
        }
    }
}

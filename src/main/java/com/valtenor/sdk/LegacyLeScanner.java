/*
 * Scanner built on BluetoothAdapter.startLeScan that implements the start and stop hooks of
 * ScheduledBleScanner. Each start creates a fresh scan id and reports it to the listener, and each
 * stop reports the current id. Results arrive through LegacyLeScanCallback with no filtering.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import java.util.List;
import java.util.UUID;

class LegacyLeScanner extends ScheduledBleScanner {

    @SuppressLint("NewApi")
    private final BluetoothAdapter.LeScanCallback leScanCallback;

    public LegacyLeScanner(BLEScannerCallback listener) {
        super(listener);

        this.leScanCallback = new LegacyLeScanCallback(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The region list is ignored, so every advertisement reaches onDeviceFound.
     */
    @Override
    public void setBeaconRegions(List<BCBeaconRegion> beaconRegions) {
        // scan filters are not used by this scanner
    }

    @Override
    @SuppressLint("NewApi")
    protected boolean startScanning() {
        // Returns false without notifying the listener when there is no adapter or the adapter is
        // off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            BCLog.Log.less("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        } else {
            try {
                UUID scanId = UUID.randomUUID();
                // The id is stored before the listener call so that stopScanning later reports the
                // same id.
                setScanId(scanId);
                // onScanStarted fires before startLeScan, so the listener sees a start even when
                // the scan then fails.
                if (listener != null) {
                    BCLog.Log.more("ValteNorBLEScannerJellyBean", "started scanning %s", describeApplicationState(getApplicationState()));
                    listener.onScanStarted(scanId.toString(), System.currentTimeMillis());
                }

                if (!bluetoothAdapter.startLeScan(leScanCallback)) {
                    BCLog.Log.less("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
                    // After a refused start it stops with the same callback and reports failure.
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    return false;
                }
                return true;
            } catch (Exception ex) {
                BCLog.Log.less("ValteNorBLEScannerJellyBean", "Could not start scanning: %s", ex);
                return false;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected boolean stopScanning() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            BCLog.Log.less("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        } else {
            try {
                BCLog.Log.d("ValteNorBLEScannerJellyBean", "stopped scanning");
                // The listener hears about the stop before the scan actually stops.
                if(listener != null){
                    listener.onScanStopped(getScanId().toString(), System.currentTimeMillis());
                }
                bluetoothAdapter.stopLeScan(leScanCallback);
                return true;
            } catch (Exception ex) {
                BCLog.Log.e("ValteNorBLEScannerJellyBean", "Could not stop scanning: %s", ex);
                return false;
            }
        }
    }
}

/*
 * Scanner built on the android.bluetooth.le API that implements the start and stop hooks of
 * ScheduledBleScanner. setBeaconRegions turns each region into system scan filters and keeps them
 * in scanFilters: a manufacturer-id filter for one fixed UUID, an iBeacon filter from the
 * proximity UUID and an Eddystone filter from the namespace. Each startScanning passes those
 * filters to the system along with a scan mode chosen from the background flag and the state.
 * Results come back through LollipopScanCallback.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopScanner extends ScheduledBleScanner {
    private final ScanCallback scanCallback;
    /**
     * Null when Bluetooth was off or absent at construction; startScanning fetches it again.
     */
    private BluetoothLeScanner leScanner;
    /**
     * Read only when a scan starts, so new regions take effect from the next start.
     */
    private List<ScanFilter> scanFilters;

    public LollipopScanner(BLEScannerCallback listener) {
        super(listener);

        scanFilters = new ArrayList<>();
        scanCallback = new LollipopScanCallback(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        } else {
            BCLog.Log.less("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null");
        }
    }

    private ScanFilter buildManufacturerFilter() {
        ScanFilter.Builder scanFiltersBuilder = new ScanFilter.Builder();
        // A zero mask byte means the single data byte is not compared, so only the manufacturer id
        // 260 decides the match.
        scanFiltersBuilder.setManufacturerData(260, new byte[]{0x00}, new byte[]{0x00});

        return scanFiltersBuilder.build();
    }

    /**
     * When not in background the mode is low latency. In background it is low power only in states
     * 0 or 4; for example, background with state 1 still scans at low latency.
     */
    private int getScanMode() {
        if (!background) {
            return ScanSettings.SCAN_MODE_LOW_LATENCY;
        } else {
            if (getApplicationState() == 4 || getApplicationState() == 0) {
                BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low power");

                return ScanSettings.SCAN_MODE_LOW_POWER;
            } else {
                BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low latency");

                return ScanSettings.SCAN_MODE_LOW_LATENCY;
            }
        }
    }

    private ScanFilter buildEddystoneFilter(String namespace) {
        ScanFilter.Builder scanFiltersBuilder = new ScanFilter.Builder();

        // The bytes AA FE, read least significant first, expand to
        // 0000feaa-0000-1000-8000-00805f9b34fb.
        ParcelUuid eddystoneUuid = parcelUuidFromBytes(HexUtils.hexToBytes("AAFE"));
        scanFiltersBuilder.setServiceUuid(eddystoneUuid);

        // The two leading bytes get a zero mask and are ignored, while every namespace byte must
        // match. For example, a 20-character namespace gives 12 data bytes and a mask of 00 00
        // followed by ten FF.
        String serviceData = "00" + "FF" + namespace;
        String serviceDataMask = "0000" + buildFPadding(namespace.length());

        scanFiltersBuilder.setServiceData(eddystoneUuid, HexUtils.hexToBytes(serviceData), HexUtils.hexToBytes(serviceDataMask));

        return scanFiltersBuilder.build();
    }

    private String repeatChar(int num, char c) {
        StringBuilder sb = new StringBuilder(num);

        for (int i = 0; i < num; i++) {
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * * there are 3 different types of filters.
     */

    private List<ScanFilter> buildFilters(BCBeaconRegion beaconRegion) {
        // A region can yield several filters: the fixed UUID gets both the manufacturer and
        // iBeacon filters, a region with both a UUID and a namespace gets both kinds, and a region
        // with neither yields none.
        List<ScanFilter> filters = new ArrayList<>();

        // filter results for ValteNor
        if ("61687109-905F-4436-91F8-E602F514C96D".equals(beaconRegion.getProximityUUIDString())) {
            filters.add(buildManufacturerFilter());
        }

        // Filter iBeacon
        if (!StringUtils.isBlank(beaconRegion.getProximityUUIDString())) {
            filters.add(buildIBeaconFilter(beaconRegion.getProximityUUIDString()));
        }

        // Filter Eddystone
        if (!StringUtils.isBlank(beaconRegion.getNamespaceID())) {
            filters.add(buildEddystoneFilter(beaconRegion.getNamespaceID()));
        }

        return filters;
    }

    private ScanFilter buildIBeaconFilter(String regionUuid) {
        ScanFilter.Builder scanFiltersBuilder = new ScanFilter.Builder();

        String uuidNoDashes = regionUuid.replace("-", "");
        // Data is 02 15 followed by the 16 UUID bytes, and the mask ignores the two leading bytes.
        // For example, a 36-character UUID becomes 32 hex characters, giving 18 data bytes and a
        // mask of 2 zero bytes plus 16 FF under manufacturer id 76.
        String manufacturerData = "02" + "15" + uuidNoDashes.replace("-", "");
        String manufacturerDataMask = "0000" + buildFPadding(uuidNoDashes.length());

        scanFiltersBuilder.setManufacturerData(76, HexUtils.hexToBytes(manufacturerData), HexUtils.hexToBytes(manufacturerDataMask));

        return scanFiltersBuilder.build();
    }

    private String buildFPadding(int charactersNeeded) {
        return repeatChar(charactersNeeded, 'F');
    }

    @Override
    public void setBeaconRegions(List<BCBeaconRegion> beaconRegions) {
        // With filters disabled or no regions given, the previous filters stay in place unchanged.
        if (!ServiceLocator.getInstance().getSettings().useScanFilters()) {
            return;
        }

        if (beaconRegions == null || beaconRegions.size() <= 0) {
            return;
        }

        List<ScanFilter> filters = new ArrayList<>(beaconRegions.size());

        for (BCBeaconRegion reg : beaconRegions) {
            filters.addAll(buildFilters(reg));
        }

        // The stored list is replaced only after every filter has been built, so an exception
        // while building leaves the old filters.
        scanFilters.clear();
        scanFilters.addAll(filters);
    }

    @Override
    protected boolean startScanning() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            BCLog.Log.less("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        } else {
            if (leScanner == null) {
                // Fetched again because it can be null if Bluetooth was off at construction.
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }

            try {
                UUID scanId = UUID.randomUUID();
                setScanId(scanId);
                if (listener != null) {
                    BCLog.Log.less("ValteNorBLEScannerScheduledLollipop", "started scanning %s", describeApplicationState(getApplicationState()));
                    listener.onScanStarted(scanId.toString(), System.currentTimeMillis());
                }

                // The mode is chosen on each start, so a state change affects scanning only after
                // the next start.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(getScanMode()).build();

                // Any exception here is caught and returns false, but by then the listener has
                // already received onScanStarted.
                leScanner.startScan(scanFilters, settings, scanCallback);

                return true;
            } catch (Exception ex) {
                BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: %s", ex);
                return false;
            }
        }
    }

    @Override
    protected boolean stopScanning() {
        // There is no adapter check here; any exception from stopScan, including a null leScanner,
        // is caught and returns false after the listener was already told the scan stopped.
        try {
            BCLog.Log.less("ValteNorBLEScannerScheduledLollipop", "stopped scanning");
            if (listener != null) {
                listener.onScanStopped(getScanId().toString(), System.currentTimeMillis());
            }
            leScanner.stopScan(scanCallback);
            return true;
        } catch (Exception ex) {
            BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not stop scanning: %s", ex);
            return false;
        }
    }

}

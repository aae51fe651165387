package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * ExitMonitor's rule: each ranging pass that lacks a beacon is a miss; a beacon exits once its
 * misses exceed the allowed count (3 by default), a pass that hears it resets the count, and an
 * exited beacon heard again enters again.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitMonitorTest {
    @Rule
    public final SdkTestHost host = new SdkTestHost();

    private final List<String> events = new ArrayList<>();

    /** An own beacon in the SDK's namespace region, as onDeviceScanned caches it. */
    private static BCBeacon scanned(BeaconManagerInternal beacons, String address, int minor) {
        Map<String, String> ad = new HashMap<>();
        ad.put("BC_AD_DATA_TYPE_KEY", BCBeaconUpdates.BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY);
        ad.put("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY", "61687109-905F-4436-91F8-E602F514C96D");
        ad.put("BC_AD_DATA_MAJOR_KEY", "7");
        ad.put("BC_AD_DATA_MINOR_KEY", String.valueOf(minor));
        ad.put("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY", address);
        beacons.onDeviceScanned(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ad, -60, "scan-1");
        return beacons.findBeaconByBluetoothAddress(address);
    }

    private void record(String what, List items) {
        StringBuilder line = new StringBuilder(what);
        Set<String> addresses = new TreeSet<>();
        for (Object beacon : items) {
            addresses.add(((BCBeaconInternal) beacon).getBluetoothAddress().substring(15));
        }
        addresses.forEach(address -> line.append(" ").append(address));
        events.add(line.toString());
    }

    @Test
    public void aBeaconExitsAfterMoreMissesThanAllowedAndEntersAgainWhenHeard() {
        // No service and Bluetooth off: no ranging loop feeds the monitor; the test feeds its passes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BeaconManagerInternal beacons = ServiceLocator.getInstance().getHandler();
        beacons.startDiscoveringBeacons();
        beacons.startMonitoringNamespace();
        BCBeacon a = scanned(beacons, "C4:7A:11:20:00:0A", 1);
        BCBeacon b = scanned(beacons, "C4:7A:11:20:00:0B", 2);
        ExitMonitor monitor = ServiceLocator.getInstance().getDeviceInfo();
        monitor.addListener("test", new ListListener() {
            public void onItemsAdded(List items) {
                record("in", items);
            }

            public void onItemsRemoved(List items) {
                record("out", items);
            }

            public boolean hasItems() {
                return true;
            }
        });

        monitor.handleScanResults(List.of(a, b));
        for (int pass = 0; pass < 3; pass++) {
            monitor.handleScanResults(List.of());
        }
        assertEquals(List.of("in 0A 0B"), events);

        monitor.handleScanResults(List.of(a));
        assertEquals(List.of("in 0A 0B", "out 0B"), events);
        for (int pass = 0; pass < 3; pass++) {
            monitor.handleScanResults(List.of(b));
        }
        assertEquals(List.of("in 0A 0B", "out 0B", "in 0B"), events);
    }
}

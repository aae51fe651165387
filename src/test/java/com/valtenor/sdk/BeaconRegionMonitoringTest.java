/*
 * Starts ranging with scan filters on, registers a BeaconManagerEvents and checks which advertised
 * beacons get through. The server's regions let the iBeacon in, while the Eddystone beacon ranges
 * only once the app monitors a region with its namespace. That region is back after host.stop and
 * a new start, and when monitoring stops, the beacon exits.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.beacon.BeaconStandIn;

/** Monitoring beacon regions: the app's regions beside the server's, kept, and applied as scan filters. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRegionMonitoringTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();
    private final BeaconStandIn air = new BeaconStandIn();
    private BeaconManagerEvents events;

    /** Starts in the foreground with scan filters on; the app registers a new callback. */
    private BCBeaconManager start() {
        // A misses counter of 1 makes a beacon the filters drop exit soon.
        host.startRanging("BC_OPTION_USE_SCAN_FILTERS", "true", "BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "1");
        // A new recorder on each start, so events from before a restart can't satisfy later waits.
        events = new BeaconManagerEvents();
        BCBeaconManager beaconManager = new BCBeaconManager();
        beaconManager.registerCallback(events);
        return beaconManager;
    }

    @Test
    public void aRegionTheAppMonitorsLetsItsBeaconsInAlsoAfterARestartUntilItStops() {
        BCBeaconManager beaconManager = start();
        air.addIBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65);
        air.addEddystoneUid("C4:7A:11:20:00:04", "8B1D4E7A2C9F0E3B5A61", "000000000004", -20);

        // the server's regions (apps/{token}/beaconRegions) let the iBeacon in; none has the Eddystone namespace
        host.waitUntil("Lens Gallery ranged", () -> air.advertise() >= 0 && events.ranged("Lens Gallery") != null);
        // The Workshop was advertising alongside the Lens Gallery, yet was not ranged: the filters
        // held it out.
        assertNull(events.ranged("Workshop"));
        assertTrue("the server's regions are not the app's", beaconManager.getMonitoredBeaconRegions().isEmpty());

        // A region with the Workshop's Eddystone namespace and the identifier "workshop".
        BCBeaconRegion workshopNamespace = new BCBeaconRegion(UUID, "workshop", "8B1D4E7A2C9F0E3B5A61");
        beaconManager.startMonitoringBeaconRegion(workshopNamespace);
        assertEquals(List.of(workshopNamespace), beaconManager.getMonitoredBeaconRegions());
        host.waitUntil("Workshop ranged", () -> air.advertise() >= 0 && events.ranged("Workshop") != null);

        // The old manager is gone after this; only the SDK's kept state can bring the region back.
        host.stop();
        BCBeaconManager afterRestart = start();
        host.waitUntil("Workshop ranged again, its region restored", () -> air.advertise() >= 0 && events.ranged("Workshop") != null);
        // The restored region is a new object, so it is checked by its identifier.
        BCBeaconRegion restored = (BCBeaconRegion) afterRestart.getMonitoredBeaconRegions().get(0);
        assertEquals("workshop", restored.getIdentifier());

        afterRestart.stopMonitoringBeaconRegion(restored);
        assertTrue(afterRestart.getMonitoredBeaconRegions().isEmpty());
        // Without the region the filters drop the Workshop's frames, so it is missed and exits.
        host.waitUntil("Workshop no longer let through the scan filters", () -> air.advertise() >= 0 && events.has("exitBeacon Workshop"));
    }
}

package com.valtenor.sdk;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.beacon.BeaconStandIn;

/** Site enter/exit and site and beacon state. */
@RunWith(RobolectricTestRunner.class)
public class SiteMonitoringTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    /** Asks for the site's and the beacon's state; the answers come on the main thread. */
    private static boolean askState(BCBeaconManager beaconManager, BCSite site, BCBeacon beacon) {
        beaconManager.requestStateForSite(site);
        beaconManager.requestStateForBeacon(beacon);
        return true;
    }

    @Test
    public void aSiteIsEnteredWithItsFirstBeaconAndExitedWithItsLastAndItsStateFollows() {
        // a beacon exits after two missed ranging passes, and its visit ends with it
        host.startRanging("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "1", "BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS", "1");
        BeaconManagerEvents events = new BeaconManagerEvents();
        BCBeaconManager beaconManager = new BCBeaconManager();
        beaconManager.registerCallback(events);
        BeaconStandIn air = new BeaconStandIn();
        BeaconStandIn.Beacon frontDoor = air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, null);
        BeaconStandIn.Beacon lensGallery = air.addOwnBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65, null);

        host.waitUntil("North Hall entered with both its beacons ranged", () -> air.advertise() >= 0 && events.has("enterSite North Hall")
                && events.ranged("Front Door") != null && events.ranged("Lens Gallery") != null);
        BCSite northHall = events.enteredSite;
        BCBeacon lens = events.ranged("Lens Gallery");
        // asked again until answered so: a visit begins in the ranging pass that ranged the beacon
        host.waitUntil("both inside", () -> air.advertise() >= 0 && askState(beaconManager, northHall, lens) && "BC_SITE_STATE_INSIDE".equals(events.state("North Hall"))
                && "BC_BEACON_STATE_INSIDE".equals(events.state("Lens Gallery")));

        frontDoor.stop();
        host.waitUntil("Front Door exited", () -> air.advertise() >= 0 && events.has("exitBeacon Front Door"));
        assertFalse("North Hall still has Lens Gallery", events.has("exitSite North Hall"));
        lensGallery.stop();
        host.waitUntil("North Hall exited with its last beacon", () -> air.advertise() >= 0 && events.has("exitSite North Hall"));
        // the visit ends when its beacon exits, in the same pass as the site exit
        host.waitUntil("both outside", () -> air.advertise() >= 0 && askState(beaconManager, northHall, lens) && "BC_SITE_STATE_OUTSIDE".equals(events.state("North Hall"))
                && "BC_BEACON_STATE_OUTSIDE".equals(events.state("Lens Gallery")));
    }
}

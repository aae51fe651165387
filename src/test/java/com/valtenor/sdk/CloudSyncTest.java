/*
 * Checks the SDK's sync of sites and beacons from the API into the service's local store and the
 * later use of that store. Each test starts ranging with option/value pairs, registers a
 * BeaconManagerEvents recorder and polls through host.waitUntil until the expected records appear
 * in the store. One test forces one item per page to check that paged lists arrive whole. Another
 * stops the service, changes records on the server, restarts, and checks that the restarted
 * service uses the stored copies.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import standin.beacon.BeaconStandIn;

/**
 * Sync from the cloud: sites and beacons from the API stand-in into the local store,
 * page by page; the store used after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();
    private final BeaconStandIn air = new BeaconStandIn();
    private final BeaconManagerEvents events = new BeaconManagerEvents();
    /**
     * The test instance is new for each test, so this manager and recorder never carry state from
     * one test into another.
     */
    private final BCBeaconManager beaconManager = new BCBeaconManager();

    /** Starts ranging with the given option/value pairs; registers the app's callback. */
    private void start(String... options) {
        host.startRanging(options);
        beaconManager.registerCallback(events);
    }

    private LocalStorageManager store() {
        // Reads the running service's store; only valid between a start and a stop.
        return host.service().get().getLocalStorageManager();
    }

    @Test
    public void theDevicesLocationBringsTheSitesNearbyAndTheirBeaconsIntoTheLocalStore() {
        start(ValteNorSDK.BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION, "true", ValteNorSDK.BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE, "true");
        host.locateDevice(51.5001, -0.1201); // in North Hall

        // The poll builds each serial number by appending one digit; for example, n = 4 gives
        // SN-100-0004.
        host.waitUntil("both sites nearby and their four beacons stored", () -> store().findSiteBySiteID("site-2") != null
                && Arrays.stream(new String[] {"1", "2", "3", "4"}).allMatch(n -> store().findBeaconBySerialNumber("SN-100-000" + n) != null));
        assertEquals("North Hall", store().findSiteBySiteID("site-1").getName());
        BCBeaconInternal workshop = store().findBeaconBySerialNumber("SN-100-0004");
        assertEquals("Workshop", workshop.getName());
        assertEquals("site-2", workshop.getSiteID());
        assertEquals("Dock Annex", workshop.getSiteName());
        // The sync must also finish without any logged error.
        assertEquals(List.of(), host.loggedErrors());
    }

    @Test
    public void listsLongerThanAPageArriveWhole() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Three extra sites added before start, all near the seeded ones; together with the
            // seed, the sync then has five nearby sites to fetch.
            host.send("POST", "sites", "{\"teamID\": \"team-1\", \"name\": \"Pier " + i + "\", \"address\": {\"latitude\": 51.501, \"longitude\": -0.121}}");
        }
        // One item per page, so every list below needs several requests to arrive whole.
        host.api.setPageSize(1);
        start(ValteNorSDK.BC_OPTION_CACHE_ALL_BEACONS_FOR_APP, "true", ValteNorSDK.BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION, "true");
        host.locateDevice(51.51, -0.13); // in Dock Annex

        // four beacons on four pages, two regions on two; five sites nearby on five pages, more than
        // the four a queue takes at once
        host.waitUntil("all beacons stored", () -> host.api.objects("beacons").stream().allMatch(b -> store().findBeaconBySerialNumber(b.get("serialNumber").getAsString()) != null));
        // Beacon regions are kept in shared preferences, keyed by region identifier, not in the
        // local store.
        host.waitUntil("both regions stored", () -> BCSharedPreferencesManager.getInstance().loadBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext()).keySet().containsAll(Set.of("harbour-lights", "north-hall")));
        host.waitUntil("all sites stored", () -> host.api.objects("sites").stream().allMatch(s -> store().findSiteBySiteID(s.get("id").getAsString()) != null));
        assertEquals(List.of(), host.loggedErrors());
    }

    @Test
    public void aRestartedServiceTakesItsBeaconsAndSitesFromTheLocalStore() throws Exception {
        start();
        air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, null);
        host.waitUntil("Front Door ranged in North Hall", () -> air.advertise() >= 0 && events.ranged("Front Door") != null && events.has("enterSite North Hall"));
        // Server-side renames made while the service is stopped show whether the restart re-reads
        // the server or uses the store.
        host.stop();
        host.send("PUT", "beacons/beacon-1", "{\"name\": \"Side Door\"}");
        host.send("PUT", "sites/site-1", "{\"name\": \"South Hall\"}");

        BeaconManagerEvents afterRestart = new BeaconManagerEvents();
        host.startRanging();
        new BCBeaconManager().registerCallback(afterRestart);
        host.waitUntil("the beacon ranged and its site entered again", () -> air.advertise() >= 0 && afterRestart.enteredSite != null && afterRestart.ranged("Front Door") != null);
        // The old name shows that the site came from the local store, and the beacon's sync status
        // records that it was restored.
        assertEquals("North Hall", afterRestart.enteredSite.getName());
        assertEquals(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED, ((BCBeaconInternal) afterRestart.ranged("Front Door")).getSyncStatus());
    }
}

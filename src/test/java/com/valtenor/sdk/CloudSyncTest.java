package com.valtenor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.beacon.BeaconStandIn;

/**
 * Issue 8, sync from the cloud (J10): sites and beacons from the API stand-in into the local store,
 * page by page; beacons on air matched to their cloud records; the store used after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();
    private final BeaconStandIn air = new BeaconStandIn();
    private final BeaconManagerEvents events = new BeaconManagerEvents();
    private final BCBeaconManager beaconManager = new BCBeaconManager();

    /** Starts with short scan windows and the given option/value pairs; registers the app's callback. */
    private void start(String... options) {
        Map<String, String> all = SdkTestHost.fastScans();
        for (int i = 0; i < options.length; i += 2) {
            all.put(options[i], options[i + 1]);
        }
        host.start(SdkTestHost.SEEDED_TOKEN, all);
        host.waitUntil("running", ValteNorSDKService::isRunning);
        beaconManager.registerCallback(events);
    }

    /** The app's location provider ("fused") reports the device at the given place. */
    private static void locateDevice(double latitude, double longitude) {
        Location location = new Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private LocalStorageManager store() {
        return host.service().get().getLocalStorageManager();
    }

    /** Sends a request to the API stand-in as the app (its token), as another client changing the server's data would. */
    private void send(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.api.getBaseUrl() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "ValteNor " + Base64.getEncoder().encodeToString(SdkTestHost.SEEDED_TOKEN.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void theDevicesLocationBringsTheSitesNearbyAndTheirBeaconsIntoTheLocalStore() {
        start(ValteNorSDK.BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION, "true", ValteNorSDK.BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE, "true");
        locateDevice(51.5001, -0.1201); // in North Hall

        host.waitUntil("both sites nearby and their four beacons stored", () -> store().findSiteBySiteID("site-2") != null
                && Arrays.stream(new String[] {"1", "2", "3", "4"}).allMatch(n -> store().findBeaconBySerialNumber("SN-100-000" + n) != null));
        assertEquals("North Hall", store().findSiteBySiteID("site-1").getName());
        BCBeaconInternal workshop = store().findBeaconBySerialNumber("SN-100-0004");
        assertEquals("Workshop", workshop.getName());
        assertEquals("site-2", workshop.getSiteID());
        assertEquals("Dock Annex", workshop.getSiteName());
        assertEquals(List.of(), host.loggedErrors());
    }

    @Test
    public void aBeaconOnAirGetsItsCloudRecordByIBeaconIdentityBluetoothAddressOrEddystoneUid() {
        start();
        // Eddystone beacons are taken only in a monitored region of their namespace (the server's have none)
        beaconManager.startMonitoringBeaconRegion(new BCBeaconRegion(UUID, "workshop", "8B1D4E7A2C9F0E3B5A61"));
        air.addIBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65);
        air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -65, null);
        air.addEddystoneUid("C4:7A:11:20:00:04", "8B1D4E7A2C9F0E3B5A61", "000000000004", -20);

        host.waitUntil("the three beacons ranged by their cloud names", () -> air.advertise() >= 0 && events.ranged("Lens Gallery") != null
                && events.ranged("Cafe Counter") != null && events.ranged("Workshop") != null);
        assertEquals("North Hall", events.ranged("Lens Gallery").getSiteName());
        assertEquals("Dock Annex", events.ranged("Cafe Counter").getSiteName());
        BCBeaconInternal workshop = (BCBeaconInternal) events.ranged("Workshop");
        assertEquals("site-2", workshop.getSiteID());
        assertArrayEquals(new int[] {1, 2, 3}, Arrays.stream(workshop.getNetworkAccess().getPermittedRoles()).mapToInt(BCNetworkAccessRole::getId).toArray());
    }

    @Test
    public void listsLongerThanAPageArriveWhole() throws Exception {
        for (int i = 1; i <= 3; i++) {
            send("POST", "sites", "{\"teamID\": \"team-1\", \"name\": \"Pier " + i + "\", \"address\": {\"latitude\": 51.501, \"longitude\": -0.121}}");
        }
        host.api.setPageSize(1);
        start(ValteNorSDK.BC_OPTION_CACHE_ALL_BEACONS_FOR_APP, "true", ValteNorSDK.BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION, "true");
        locateDevice(51.51, -0.13); // in Dock Annex

        // four beacons on four pages, two regions on two; five sites nearby on five pages, more than
        // the four a queue takes at once
        host.waitUntil("all beacons stored", () -> host.api.objects("beacons").stream().allMatch(b -> store().findBeaconBySerialNumber(b.get("serialNumber").getAsString()) != null));
        host.waitUntil("both regions stored", () -> BCSharedPreferencesManager.getInstance().loadBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext()).keySet().containsAll(Set.of("harbour-lights", "north-hall")));
        host.waitUntil("all sites stored", () -> host.api.objects("sites").stream().allMatch(s -> store().findSiteBySiteID(s.get("id").getAsString()) != null));
        assertEquals(List.of(), host.loggedErrors());
    }

    @Test
    public void aRestartedServiceTakesItsBeaconsAndSitesFromTheLocalStore() throws Exception {
        start();
        air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, null);
        host.waitUntil("Front Door ranged in North Hall", () -> air.advertise() >= 0 && events.ranged("Front Door") != null && events.has("enterSite North Hall"));
        host.stop();
        send("PUT", "beacons/beacon-1", "{\"name\": \"Side Door\"}");
        send("PUT", "sites/site-1", "{\"name\": \"South Hall\"}");

        BeaconManagerEvents afterRestart = new BeaconManagerEvents();
        host.start(SdkTestHost.SEEDED_TOKEN, SdkTestHost.fastScans());
        host.waitUntil("running", ValteNorSDKService::isRunning);
        new BCBeaconManager().registerCallback(afterRestart);
        host.waitUntil("the beacon ranged and its site entered again", () -> air.advertise() >= 0 && afterRestart.enteredSite != null && afterRestart.ranged("Front Door") != null);
        assertEquals("North Hall", afterRestart.enteredSite.getName());
        assertEquals(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED, ((BCBeaconInternal) afterRestart.ranged("Front Door")).getSyncStatus());
    }
}

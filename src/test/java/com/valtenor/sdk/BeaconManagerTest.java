/*
 * Runs the SDK under Robolectric and checks what an app's BCBeaconManagerCallback receives while
 * `air` advertises beacon frames. Recorder stores each callback's beacons as method/name pairs,
 * keeps the latest didRangeBeacons list, collects Eddystone URLs and flags any call made off the
 * main looper. Each test starts ranging through SdkTestHost, registers a recorder, adds beacons to
 * `air`, then polls host.waitUntil, advertising a round per poll, until the expected callbacks
 * arrive. It then asserts on names, signal values, cloud matches, entries and exits, or URLs.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.beacon.BeaconStandIn;

/** What an app receives from BCBeaconManager while the beacon stand-in advertises the seed's beacons. */
@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
    /**
     * The iBeacon proximity UUID the iBeacon and own-frame beacons share; the major and minor
     * passed beside it tell them apart.
     */
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    /**
     * A new instance per test, so no beacon carries over; each advertise() call sends one round of
     * the added beacons' frames.
     */
    private final BeaconStandIn air = new BeaconStandIn();

    /** An app's callback: each call's beacons, by method; notes a call off the main thread. */
    public static class Recorder extends BCBeaconManagerCallback {
        /**
         * One entry per beacon per call, as {method, beacon name}; copy-on-write so a read during
         * a callback's add sees a consistent snapshot.
         */
        final List<String[]> calls = new CopyOnWriteArrayList<>();
        /**
         * Holds only the latest ranging pass, since each didRangeBeacons call replaces its
         * contents.
         */
        final List<BCBeacon> lastRanged = new CopyOnWriteArrayList<>();
        final List<String> urls = new CopyOnWriteArrayList<>();
        /**
         * Sticky: once any callback runs off the main looper it stays true; volatile so the test's
         * read sees the write.
         */
        volatile boolean offMainThread;

        private void record(String method, List beacons) {
            // |= keeps an earlier off-thread call recorded even when later calls come on the main
            // looper.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            for (Object beacon : beacons) {
                calls.add(new String[] {method, ((BCBeacon) beacon).getName()});
            }
        }

        /** Names of the beacons the method received, over all its calls. */
        Set<String> names(String method) {
            // A set drops the duplicates that repeated calls for the same beacon produce.
            Set<String> names = new TreeSet<>();
            for (String[] call : calls) {
                // Beacons whose name is null are left out of the result.
                if (call[0].equals(method) && call[1] != null) {
                    names.add(call[1]);
                }
            }
            return names;
        }

        @Override
        public void didRangeBeacons(List beacons) {
            record("didRangeBeacons", beacons);
            // Cleared and refilled in place; a poll that lands between the two steps sees it empty
            // and simply retries.
            lastRanged.clear();
            lastRanged.addAll(beacons);
        }

        @Override
        public void didRangeIBeacons(List beacons) {
            record("didRangeIBeacons", beacons);
        }

        @Override
        public void didRangeEddystoneBeacons(List beacons) {
            record("didRangeEddystoneBeacons", beacons);
        }

        @Override
        public void didRangeValteNorBeacons(List beacons) {
            record("didRangeValteNorBeacons", beacons);
        }

        @Override
        public void didRangeNewbornBeacons(List beacons) {
            record("didRangeNewbornBeacons", beacons);
        }

        @Override
        public void didEnterBeacons(List beacons) {
            record("didEnterBeacons", beacons);
        }

        @Override
        public void didExitBeacons(List beacons) {
            record("didExitBeacons", beacons);
        }

        @Override
        public void didDiscoverMeasurements(List measurements, BCBeacon sensor) {
            // Only the sensor beacon is recorded, wrapped in a one-element list so record files it
            // under this method; the measurements are not kept.
            record("didDiscoverMeasurements", List.of(sensor));
        }

        @Override
        public void didDiscoverEddystoneURL(URL eddystoneURL) {
            // The same thread check as record, since a URL carries no beacon to record.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            urls.add(eddystoneURL.toString());
        }
    }

    /** The class an app names in BC_OPTION_BEACONMANAGER_CALLBACK_CLASS; the SDK creates it. */
    public static class AppCallback extends Recorder {
        /**
         * Static because the SDK, not the test, constructs the instance; shared across tests, so
         * it is cleared before use.
         */
        static final List<AppCallback> created = new CopyOnWriteArrayList<>();

        /**
         * Each instance the SDK builds adds itself here, which is how the test reaches it.
         */
        public AppCallback(Context context) {
            created.add(this);
        }
    }

    private Recorder startAndRegister(String... options) {
        // Ranging starts with the given option name/value pairs before the recorder is registered
        // on a fresh BCBeaconManager.
        host.startRanging(options);
        Recorder app = new Recorder();
        new BCBeaconManager().registerCallback(app);
        return app;
    }

    /**
     * Fails with the ranged list in the message, rather than returning null for a missing beacon.
     */
    private static BCBeacon named(List<BCBeacon> beacons, String name) {
        for (BCBeacon beacon : beacons) {
            if (name.equals(beacon.getName())) {
                return beacon;
            }
        }
        throw new AssertionError(name + " not in " + beacons);
    }

    @Test
    public void rangingCallbacksCarryTheAdvertisedBeaconsOnTheMainThread() {
        Recorder app = startAndRegister();
        // Five frames from four addresses: the TLM frame shares the Eddystone UID's address, so it
        // belongs to the Workshop and adds no beacon; setRssi fixes the signal each is heard at.
        air.addIBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65).setRssi(-70);
        air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, null).setRssi(-75);
        air.addEddystoneUid("C4:7A:11:20:00:04", "8B1D4E7A2C9F0E3B5A61", "000000000004", -20).setRssi(-80);
        air.addEddystoneTlm("C4:7A:11:20:00:04", 2950, -3.5, 70000, 100).setRssi(-80);
        air.addNewbornBeacon("C4:7A:11:20:00:01");
        Set<String> all = new TreeSet<>(List.of("Lens Gallery", "Cafe Counter", "Workshop", "Front Door"));

        // Passes only when one ranging pass holds exactly these four names.
        host.waitUntil("the four beacons ranged together", () -> {
            air.advertise();
            List<String> names = new ArrayList<>();
            app.lastRanged.forEach(b -> names.add(b.getName()));
            return new TreeSet<>(names).equals(all);
        });
        // A beacon appears in each per-type callback it fits: the Cafe Counter's own frame also
        // carries UUID, major and minor, and the Front Door is both a ValteNor and a newborn
        // beacon.
        assertEquals(Set.of("Cafe Counter", "Lens Gallery"), app.names("didRangeIBeacons"));
        assertEquals(Set.of("Workshop"), app.names("didRangeEddystoneBeacons"));
        assertEquals(Set.of("Cafe Counter", "Front Door"), app.names("didRangeValteNorBeacons"));
        assertEquals(Set.of("Front Door"), app.names("didRangeNewbornBeacons"));
        BCBeacon lens = named(app.lastRanged, "Lens Gallery");
        assertEquals(-70, (int) lens.getRSSI());
        // The expected accuracy 10^(5/20) ≈ 1.78 takes 5 as the gap between the Lens Gallery's
        // measured power -65 and its RSSI -70.
        assertEquals(Math.pow(10, 5 / 20.0), lens.getAccuracy(), 1e-6);
        // About 1.78 is reported as near; the Workshop, heard at -80 with a transmit power of -20,
        // as far.
        assertEquals(BCBeacon.BCProximity.BC_PROXIMITY_NEAR, lens.getProximity());
        assertEquals(-80, (int) named(app.lastRanged, "Workshop").getRSSI());
        assertEquals(BCBeacon.BCProximity.BC_PROXIMITY_FAR, named(app.lastRanged, "Workshop").getProximity());
        // advertise() >= 0 only puts a round of advertising into each poll before the check; the
        // TLM measurements are reported against the Workshop.
        host.waitUntil("the Workshop's telemetry measured", () -> air.advertise() >= 0 && app.names("didDiscoverMeasurements").contains("Workshop"));
        // Checked after both waits, so it covers every callback received up to here.
        assertFalse(app.offMainThread);
        // each matched to its cloud record: by iBeacon identity, by the own frame's address, by Eddystone UID
        assertEquals("North Hall", lens.getSiteName());
        assertEquals("Dock Annex", named(app.lastRanged, "Cafe Counter").getSiteName());
        // Cast to reach getSiteID and getNetworkAccess.
        BCBeaconInternal workshop = (BCBeaconInternal) named(app.lastRanged, "Workshop");
        assertEquals("site-2", workshop.getSiteID());
        // Permitted role IDs must come back as 1, 2, 3 in that order.
        assertArrayEquals(new int[] {1, 2, 3}, Arrays.stream(workshop.getNetworkAccess().getPermittedRoles()).mapToInt(BCNetworkAccessRole::getId).toArray());
    }

    @Test
    public void beaconsEnterWhenFirstRangedAndExitWhenTheyStopAdvertising() {
        // A misses counter of 1 lets a stopped beacon exit after few rounds, keeping the wait
        // short.
        Recorder app = startAndRegister("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "1");
        air.addIBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65);
        // Kept so the test can stop this beacon alone.
        BeaconStandIn.Beacon cafe = air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, null);

        host.waitUntil("both entered", () -> air.advertise() >= 0 && app.names("didEnterBeacons").containsAll(List.of("Lens Gallery", "Cafe Counter")));
        assertEquals(Set.of(), app.names("didExitBeacons"));
        cafe.stop();
        host.waitUntil("the Cafe Counter exited", () -> air.advertise() >= 0 && !app.names("didExitBeacons").isEmpty());
        // Only the stopped beacon exits; the Lens Gallery keeps advertising.
        assertEquals(Set.of("Cafe Counter"), app.names("didExitBeacons"));
        assertFalse(app.offMainThread);
    }

    @Test
    public void theCallbackClassNamedInTheOptionsIsCreatedAndRanges() {
        AppCallback.created.clear();
        // The SDK builds the named class itself; no registerCallback call is made here.
        host.startRanging(ValteNorSDK.BC_OPTION_BEACONMANAGER_CALLBACK_CLASS, AppCallback.class.getName());
        air.addIBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65);

        // The same instance must both range and enter the beacon, showing the object the SDK built
        // receives callbacks.
        host.waitUntil("the app's class ranged and entered the Lens Gallery", () -> air.advertise() >= 0 && !AppCallback.created.isEmpty()
                && AppCallback.created.get(0).names("didRangeBeacons").contains("Lens Gallery")
                && AppCallback.created.get(0).names("didEnterBeacons").contains("Lens Gallery"));
        // Exactly one instance was built.
        assertEquals(1, AppCallback.created.size());
    }

    @Test
    public void resultsOfTheAppsOwnScannerRangeTheSameWay() {
        Recorder app = startAndRegister();
        // Not advertised to the SDK's scanner: the app's own scanner saw it.
        BeaconStandIn.Beacon lens = air.addIBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65);
        // The device the app's scanner would report, taken from the beacon's address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lens.getAddress());
        StringBuilder hex = new StringBuilder();
        // Each scan-record byte becomes two uppercase hex digits; & 0xFF maps a negative byte such
        // as -1 to FF instead of a sign-extended FFFFFFFF.
        for (byte b : lens.getScanRecordBytes()) {
            hex.append(String.format("%02X", b & 0xFF));
        }

        host.waitUntil("the Lens Gallery ranged", () -> {
            // Fed again on each poll with an RSSI of -71, which the assertion below uses to show
            // the ranged value came through this call.
            ValteNorSDK.onBLEScanResult(device, lens.getAddress(), -71, hex.toString());
            return app.names("didRangeBeacons").contains("Lens Gallery");
        });
        assertEquals(-71, (int) named(app.lastRanged, "Lens Gallery").getRSSI());
    }

    /**
     * The URL is reported when a beacon is discovered anew with its URL frame first: the SDK matches a
     * URL frame only through the device's address, and a GATT connection (here the app's settings
     * update) makes it rediscover the beacon, whose next round of frames starts with the URL frame.
     */
    @Test
    public void anEddystoneUrlArrivesWhenTheBeaconIsRediscoveredAfterItsSettingsUpdate() {
        Recorder app = startAndRegister();
        // Front Door interleaves Eddystone URL and UID frames with its own frame, from one address.
        air.addEddystoneUrl("C4:7A:11:20:00:01", "https://www.harbour.org/guide.html", -20);
        air.addEddystoneUid("C4:7A:11:20:00:01", "8B1D4E7A2C9F0E3B5A61", "000000000001", -20);
        // connectable gives the beacon a key and a firmware version so the SDK can connect to it
        // for the settings update.
        air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 1).connectable("made-up-key-0001", "1.0.0");
        host.waitUntil("the Front Door ranged", () -> air.advertise() >= 0 && app.names("didRangeBeacons").contains("Front Door"));

        List<String> steps = new CopyOnWriteArrayList<>();
        // The beacon passes itself as the one whose settings to write.
        named(app.lastRanged, "Front Door").updateSettingsInBeacon(named(app.lastRanged, "Front Door"), new BCBeaconCommandCallback() {
            public void onDidComplete(BCError error) {
                // Status code 0 is what the wait below treats as success.
                steps.add("done " + error.getStatusCode());
            }

            public void onDidResponseData(List responseData) {
            }

            public void onDidUpdateProgress(int type, int progress, String status) {
                // Progress statuses are kept so the test can see when the connection reached
                // discovery.
                steps.add(status);
            }

            public void onDidUpdateStatus() {
            }
        });
        // No round is advertised during the command, so the first frame seen after the connection is the URL frame.
        host.waitUntil("the beacon connected", () -> steps.contains("Discovering..."));
        // Advertising stays paused until the update has finished.
        host.waitUntil("the settings update done", () -> steps.contains("done 0"));
        host.waitUntil("the URL discovered", () -> air.advertise() >= 0 && !app.urls.isEmpty());
        // Comparing with a one-element list also shows the URL was reported only once by then.
        assertEquals(List.of("https://www.harbour.org/guide.html"), app.urls);
        assertFalse(app.offMainThread);
    }
}

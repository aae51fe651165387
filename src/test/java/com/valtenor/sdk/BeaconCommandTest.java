/*
 * Drives GATT commands end to end from an app's side. Each test adds connectable beacons to
 * BeaconStandIn, starts ranging through SdkTestHost, and takes the ranged BCBeacon from the
 * registered callback. It then issues a command with a recording Command callback. await does all
 * the waiting: it keeps the beacons advertising and moves the main looper's clock on until a
 * condition holds. Results are checked in three places: the callback's steps and status code, the
 * beacon's GATT-side state, and the beacon records held by the host's cloud API. The lasso and
 * crowd-sourced tests follow the same pattern with their own callbacks and timing.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.beacon.BeaconGattStandIn;
import standin.beacon.BeaconStandIn;

/**
 * What an app does with the beacons it ranges, over GATT: settings and firmware
 * updates, data arrays, the lasso, and the SDK's own crowd-sourced updates, with the beacon
 * stand-ins (advertising and GATT) and the cloud API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconCommandTest {
    /**
     * All beacons share this proximity UUID and differ by major and minor, for example 100/1 and
     * 100/2 against 200/1.
     */
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    private final BeaconStandIn air = new BeaconStandIn();
    /** The app keeps its manager and callback: the manager holds the callback weakly. */
    private final BCBeaconManager manager = new BCBeaconManager();
    /**
     * Collects what the registered callback ranged, so tests can look a beacon up by its cloud
     * name.
     */
    private final BeaconManagerEvents app = new BeaconManagerEvents();

    /** An app's command callback: progress as "type:progress", then "done code". */
    private static final class Command implements BCBeaconCommandCallback {
        /**
         * Copy-on-write lists and a volatile result let the polling in await see what the SDK's
         * callbacks recorded, whichever thread delivered them.
         */
        final List<String> steps = new CopyOnWriteArrayList<>();
        final List<ByteBuffer> responses = new CopyOnWriteArrayList<>();
        volatile BCError result;

        @Override
        public void onDidComplete(BCError error) {
            // Success also arrives as a BCError, with status code 0. That is why error is read
            // without a null check, and why every completion ends the steps list with a done
            // entry.
            steps.add("done " + error.getStatusCode());
            result = error;
        }

        @Override
        public void onDidResponseData(List data) {
            responses.addAll(data);
        }

        @Override
        public void onDidUpdateProgress(int type, int progress, String status) {
            steps.add(type + ":" + progress);
        }

        @Override
        public void onDidUpdateStatus() {
        }
    }

    /**
     * Waits as time goes by for the app: the beacons advertise and the main looper's clock moves
     * on (the SDK posts its GATT steps with delays; its command loop takes a command every 3.2 s).
     */
    private void await(String what, BooleanSupplier condition) {
        // Each poll sends one round of advertisements and advances the main looper by 20 ms.
        // Delayed GATT steps and the command loop therefore progress only while some condition is
        // being awaited. SdkTestHost.waitUntil decides when to give up.
        host.waitUntil(what, () -> {
            air.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private BCError completed(Command command) {
        // Completion is detected by result turning non-null. onDidComplete sets result after
        // adding its done step, so that step is already in the list when this returns.
        await("the command completed", () -> command.result != null);
        return command.result;
    }

    /**
     * Starts the SDK in the foreground, ranging fast, and returns the named beacon as the app ranges
     * it. Without crowd-sourced updates (on by default) only the app's calls update a beacon.
     */
    private BCBeacon startAndRange(String name, boolean crowdSourced) {
        // The option value is passed as the string form of the boolean.
        host.startRanging(ValteNorSDK.BC_OPTION_CROWD_SOURCE_BEACON_UPDATES, String.valueOf(crowdSourced));
        manager.registerCallback(app);
        // The callback is registered after start, so await keeps advertising until the named
        // beacon shows up in its results.
        await(name + " ranged", () -> app.ranged(name) != null);
        return app.ranged(name);
    }

    private JsonObject inCloud(String beaconId) {
        // Scans the beacon records the host's API holds and matches on their id field. A missing
        // id fails the test rather than returning null.
        for (JsonObject beacon : host.api.objects("beacons")) {
            if (beaconId.equals(beacon.get("id").getAsString())) {
                return beacon;
            }
        }
        throw new AssertionError(beaconId + " not in the cloud");
    }

    @Test
    public void settingsUpdateWritesTheCloudsNewVersionToTheBeaconAndConfirmsIt() throws Exception {
        // The beacons at addresses ending 01, 02 and 03 appear as Front Door, Lens Gallery and
        // Cafe Counter, and as cloud ids beacon-1, beacon-2 and beacon-3. The assertions below
        // pair them this way.
        BeaconGattStandIn frontDoor = air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 1).connectable("made-up-key-0001", "1.0.0");
        BeaconGattStandIn lens = air.addOwnBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65, 1).connectable("made-up-key-0002", "1.0.0");
        BeaconGattStandIn cafe = air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, 1).connectable("made-up-key-0003", "1.0.0");
        // Only Cafe Counter has its indicator switched off, so the third command runs against a
        // beacon without one.
        cafe.setIndicator(false);
        BCBeacon encrypted = startAndRange("Front Door", false);
        await("three beacons ranged", () -> app.ranged("Lens Gallery") != null && app.ranged("Cafe Counter") != null);
        BCBeacon unencrypted = app.ranged("Lens Gallery");
        BCBeacon legacy = app.ranged("Cafe Counter");
        // the team's changes in the cloud, outside the app (its dashboard): new settings versions
        host.send("PUT", "beacons/beacon-1", "{\"measuredPowerAt1Meter\": -70}");
        host.send("PUT", "beacons/beacon-2", "{\"minor\": 22}");
        host.send("PUT", "beacons/beacon-3", "{\"major\": 201}");

        Command first = new Command();
        Command second = new Command();
        Command third = new Command();
        // Each ranged beacon is passed as both receiver and argument. All three commands are
        // queued before any of them completes.
        encrypted.updateSettingsInBeacon(encrypted, first);
        unencrypted.updateSettingsInBeacon(unencrypted, second);
        legacy.updateSettingsInBeacon(legacy, third);

        assertEquals(0, completed(first).getStatusCode());
        assertEquals(0, completed(second).getStatusCode());
        assertEquals(0, completed(third).getStatusCode());
        // The progress list must include type 256 at 90, and the last recorded step must be done
        // 0.
        assertTrue(first.steps.toString(), first.steps.contains("256:90"));
        assertEquals("done 0", first.steps.get(first.steps.size() - 1));
        assertEquals(2, frontDoor.getSettingsVersion());
        assertEquals("-70", frontDoor.getSettings().get("measuredPowerAt1Meter"));
        assertEquals(2, lens.getSettingsVersion());
        assertEquals("22", lens.getSettings().get("minor"));
        assertEquals(2, cafe.getSettingsVersion());
        assertEquals("201", cafe.getSettings().get("major"));
        // Version 2 with no pendingVersion shows that each beacon's confirmation reached the
        // cloud. The refused-login test shows pendingVersion left at 2 when no confirmation
        // arrives.
        for (String id : new String[] {"beacon-1", "beacon-2", "beacon-3"}) {
            assertEquals("2", inCloud(id).get("version").getAsString());
            assertFalse(inCloud(id).has("pendingVersion"));
        }
    }

    @Test
    public void firmwareUpdateInstallsTheServedFirmwareOnEachKindOfBeacon() throws Exception {
        List<BeaconGattStandIn> beacons = new ArrayList<>();
        beacons.add(air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 1).connectable("made-up-key-0001", "1.0.0"));
        beacons.add(air.addOwnBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65, 1).connectable("made-up-key-0002", "1.0.0"));
        beacons.add(air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, 1).connectable("made-up-key-0003", "1.0.0"));
        startAndRange("Front Door", false);
        await("three beacons ranged", () -> app.ranged("Lens Gallery") != null && app.ranged("Cafe Counter") != null);

        List<Command> commands = new ArrayList<>();
        for (String name : new String[] {"Front Door", "Lens Gallery", "Cafe Counter"}) {
            Command command = new Command();
            commands.add(command);
            // With no version argument, the SDK installs whatever firmware the cloud serves, which
            // here is 1.1.0 for all three beacons.
            app.ranged(name).updateFirmwareInBeacon(app.ranged(name), command);
        }

        for (Command command : commands) {
            BCError error = completed(command);
            assertEquals(command.steps.toString(), 0, error.getStatusCode());
            // Firmware progress must reach type 256 at 98. On failure, the assertion message shows
            // the recorded steps.
            assertTrue(command.steps.toString(), command.steps.contains("256:98"));
        }
        for (BeaconGattStandIn beacon : beacons) {
            assertEquals("1.1.0", beacon.getFirmwareVersion());
        }
        for (String id : new String[] {"beacon-1", "beacon-2", "beacon-3"}) {
            // The cloud record's firmwareVersion is updated too, not only the beacon itself.
            assertEquals("1.1.0", inCloud(id).get("firmwareVersion").getAsString());
        }
    }

    @Test
    public void dataArrayWrittenToTheBeaconIsReadBack() throws Exception {
        BeaconGattStandIn gatt = air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 1).connectable("made-up-key-0001", "1.0.0");
        BCBeacon beacon = startAndRange("Front Door", false);
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            // Values wrap into a byte. For example, i = 37 gives 259, stored as 3, so the pattern
            // is not a plain count from 0 to 44.
            data[i] = (byte) (i * 7);
        }

        Command write = new Command();
        beacon.transportDataArrayForBeacon(ByteBuffer.wrap(data), write);
        assertEquals(0, completed(write).getStatusCode());
        // The GATT side must end up holding exactly the 45 bytes that were written.
        assertArrayEquals(data, gatt.getData());

        // In request mode the beacon answers requests. The single-byte request on the serial
        // endpoint must get the stored array back as one response buffer.
        gatt.setRequestMode(true);
        Command read = new Command();
        List<ByteBuffer> request = new ArrayList<>();
        request.add(ByteBuffer.wrap(new byte[] {0x01}));
        beacon.requestDataArrayFromBeaconEndpoint(BCBeaconUpdates.BCBeaconEndpoint.BC_BEACON_ENDPOINT_SERIAL, request, read);
        assertEquals(0, completed(read).getStatusCode());
        assertEquals(1, read.responses.size());
        assertArrayEquals(data, read.responses.get(0).array());
    }

    @Test
    public void aRefusedLoginOrAnApiErrorEndsTheCommandInItsError() throws Exception {
        BeaconGattStandIn gatt = air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 1).connectable("made-up-key-0001", "1.0.0");
        BCBeacon beacon = startAndRange("Front Door", false);
        host.send("PUT", "beacons/beacon-1", "{\"measuredPowerAt1Meter\": -70}");

        gatt.refuseLogin(true);
        Command refused = new Command();
        beacon.updateSettingsInBeacon(beacon, refused);
        BCError error = completed(refused);
        // A refused login ends the command with status -1 and a message carrying the beacon's
        // status code 1. The beacon keeps version 1, and the cloud keeps the unconfirmed version 2
        // pending.
        assertEquals(-1, error.getStatusCode());
        assertTrue(error.getMessage(), error.getMessage().contains("Login failed with status code 1"));
        assertEquals(1, gatt.getSettingsVersion());
        assertEquals("2", inCloud("beacon-1").get("pendingVersion").getAsString());

        gatt.refuseLogin(false);
        Command unknownVersion = new Command();
        // A firmware version the cloud does not serve is reported through the API's Not Found, and
        // the beacon keeps 1.0.0.
        beacon.updateFirmwareInBeacon(beacon, "9.9.9", unknownVersion);
        error = completed(unknownVersion);
        assertEquals(-1, error.getStatusCode());
        assertTrue(error.getMessage(), error.getMessage().contains("Not Found"));
        assertEquals("1.0.0", gatt.getFirmwareVersion());

        // With the API stopped, the settings update ends with an API error message, and the
        // beacon's version stays 1.
        host.api.stop();
        Command offline = new Command();
        beacon.updateSettingsInBeacon(beacon, offline);
        error = completed(offline);
        assertEquals(-1, error.getStatusCode());
        assertTrue(error.getMessage(), error.getMessage().startsWith("API returned with error code"));
        assertEquals(1, gatt.getSettingsVersion());
    }

    @Test
    public void aLostLinkEndsAFirmwareUpdateInItsErrorWhileASettingsUpdateIsRetried() throws Exception {
        BeaconGattStandIn gatt = air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 1).connectable("made-up-key-0001", "1.0.0");
        BCBeacon beacon = startAndRange("Front Door", false);

        // The link is dropped partway through the firmware transfer. The 8 passed here is the
        // status code the failure message must carry.
        gatt.dropConnectionAfter(4, 1, 8);
        Command firmware = new Command();
        beacon.updateFirmwareInBeacon(beacon, firmware);
        BCError error = completed(firmware);
        assertEquals(-1, error.getStatusCode());
        assertTrue(error.getMessage(), error.getMessage().contains("status code 8"));
        assertEquals("1.0.0", gatt.getFirmwareVersion());

        host.send("PUT", "beacons/beacon-1", "{\"measuredPowerAt1Meter\": -70}");
        // The same kind of drop during a settings update does not fail it: the update still
        // completes with status 0 and version 2.
        gatt.dropConnectionAfter(3, 1, 8);
        Command settings = new Command();
        beacon.updateSettingsInBeacon(beacon, settings);
        error = completed(settings);
        assertEquals(settings.steps.toString(), 0, error.getStatusCode());
        assertEquals(2, gatt.getSettingsVersion());
        // The count covers every connection made to this beacon during the test, the failed
        // firmware attempt included.
        assertEquals(3, gatt.getConnectionCount());
    }

    /** The app's lasso callback: what it was told, in order; it redeems a code once. */
    private final List<String> lassoEvents = new CopyOnWriteArrayList<>();
    /**
     * Records lasso events in order. Enter, exit and response are logged each time, range only
     * once, and redemption is approved only on the first request for a beacon.
     */
    private final BCLassoManagerCallback lassoApp = new BCLassoManagerCallback() {
        @Override
        public boolean shouldBeginRedemptionRequest(BCLasso lasso) {
            // the offer is redeemed once: later taps are declined
            if (lassoEvents.contains("redeem " + lasso.getBeacon().getName())) {
                return false;
            }
            lassoEvents.add("redeem " + lasso.getBeacon().getName());
            return true;
        }

        @Override
        public void didRangeLasso(BCLasso lasso) {
            if (!lassoEvents.contains("range " + lasso.getBeacon().getName())) {
                lassoEvents.add("range " + lasso.getBeacon().getName());
            }
        }

        @Override
        public void didEnterLasso(BCLasso lasso) {
            lassoEvents.add("enter " + lasso.getBeacon().getName());
        }

        @Override
        public void didExitLasso(BCLasso lasso) {
            lassoEvents.add("exit " + lasso.getBeacon().getName());
        }

        @Override
        public ByteBuffer getDataRequestForLasso(BCLasso lasso) {
            return null;
        }

        @Override
        public Map getMappingForLasso(BCLasso lasso) {
            // The mapping asks for a code transaction with code WELCOME and reference R-7. The
            // reference comes back in the response checked at the end.
            Map<String, String> mapping = new HashMap<>();
            mapping.put(BCLasso.BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY, BCLasso.BCK_OFFER_TRANSACTION_TYPE_CODE_KEY);
            mapping.put(BCLasso.BCK_LASSO_VALUE_TYPE_CODE_KEY, "WELCOME");
            mapping.put(BCLasso.BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY, "R-7");
            return mapping;
        }

        @Override
        public void didLassoResponse(BCLasso lasso, Map response, BCError error) {
            // Copying into a TreeMap sorts the keys, so the expected string stays the same
            // whatever order the response map uses.
            lassoEvents.add("response " + (response == null ? null : new TreeMap<Object, Object>(response)) + " " + error);
        }
    };

    @Test
    public void lassoIsEnteredRedeemedAtTheBeaconAndExited() throws Exception {
        // The beacon starts weaker and is later raised to -50, bringing the app near it before the
        // redemption is awaited.
        BeaconStandIn.Beacon frontDoor = air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 1).setRssi(-75);
        frontDoor.connectable("made-up-key-0001", "1.0.0").setRequestMode(true);
        startAndRange("Front Door", false);
        BCLassoManager lassos = new BCLassoManager();
        lassos.registerLassoManagerCallback(lassoApp);
        lassos.addLassoKeys(List.of("exhibit"));
        // Enabling comes last, after the callback and the keys are in place.
        lassos.setEnabled(true);
        try {
            await("the lasso entered", () -> lassoEvents.contains("enter Front Door"));
            frontDoor.setRssi(-50);
            await("the lasso redeemed", () -> lassoEvents.stream().anyMatch(e -> e.startsWith("response")));
            // Stopping the beacon's advertising is what brings the exit.
            frontDoor.stop();
            await("the lasso exited", () -> lassoEvents.contains("exit Front Door"));
        } finally {
            // The manager stays registered with the service (and its triggers with the event manager) for good.
            lassos.setEnabled(false);
        }

        // The exact order is checked: entry first, one range, one redemption, its response with no
        // error, then exit.
        assertEquals(List.of("enter Front Door", "range Front Door", "redeem Front Door",
                "response {DataType=1, ReferenceId=R-7, ResponseCode=00, Sequence=1} null", "exit Front Door"), lassoEvents);
    }

    @Test
    public void crowdSourcedUpdateTakesANearBeaconThatWantsOneAtMostEveryThreeMinutes() throws Exception {
        // Front Door starts far away at -85 and Cafe Counter near at -70. With crowd-sourced
        // updates on, only the near beacon should be updated first.
        BeaconStandIn.Beacon far = air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, 0).setRssi(-85);
        BeaconGattStandIn frontDoor = far.connectable("made-up-key-0001", "1.0.0");
        BeaconGattStandIn cafe = air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, 0).setRssi(-70).connectable("made-up-key-0003", "1.0.0");
        startAndRange("Front Door", true);

        // Waits for the near beacon to reach settings version 1 and for its link to close, then
        // checks that the far beacon was never connected.
        await("the near beacon updated", () -> cafe.getSettingsVersion() == 1 && !cafe.isConnected());
        assertEquals(0, frontDoor.getConnectionCount());

        far.setRssi(-70);
        // After the far beacon is raised to -70, three more seconds of ranging still bring it no
        // connection, because the last crowd-sourced update was too recent.
        long passes = System.currentTimeMillis() + 3000;
        await("3 s of ranging", () -> System.currentTimeMillis() > passes);
        assertEquals(0, frontDoor.getConnectionCount());

        // Moving the private lastCrowdSourceAt back 180000 ms, which is three minutes, on the
        // service locator's handler makes the next update due without waiting in real time.
        Field lastUpdate = BeaconManagerInternal.class.getDeclaredField("lastCrowdSourceAt");
        lastUpdate.setAccessible(true);
        lastUpdate.set(ServiceLocator.getInstance().getHandler(), new Date(System.currentTimeMillis() - 180000L));
        await("the other beacon updated", () -> frontDoor.getSettingsVersion() == 1);
        // The crowd-sourced update is confirmed to the cloud as version 1.
        assertEquals("1", inCloud("beacon-1").get("version").getAsString());
    }
}

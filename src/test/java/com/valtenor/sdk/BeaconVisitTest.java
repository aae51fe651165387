/*
 * Starts ranging, advertises the Cafe Counter's own frame and checks its visit in two places: the
 * records uploaded to the test API under beaconVisits, and those the notifier stores, queried by
 * serial number. The holding interval option decides whether a beacon that comes back resumes its
 * visit. The tracking option turns visits off while entries and exits go on.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.beacon.BeaconStandIn;

/** The SDK's own visits of the beacons it ranges, stored and uploaded (POST beaconvisits). */
@RunWith(RobolectricTestRunner.class)
public class BeaconVisitTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";
    /**
     * Serial number of the beacon added at C4:7A:11:20:00:03; its visits are stored and uploaded
     * under it.
     */
    private static final String CAFE_COUNTER = "SN-100-0003";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    private final BeaconStandIn air = new BeaconStandIn();
    /**
     * Counts beacons over all calls, so a wait can tell a second entry from the first.
     */
    private final AtomicInteger entries = new AtomicInteger();
    private final AtomicInteger exits = new AtomicInteger();
    // a field: the beacon manager holds its callback weakly
    private final BCBeaconManagerCallback beaconEvents = new BCBeaconManagerCallback() {
        @Override
        public void didEnterBeacons(List beacons) {
            entries.addAndGet(beacons.size());
        }

        @Override
        public void didExitBeacons(List beacons) {
            exits.addAndGet(beacons.size());
        }
    };

    /** Starts with beacons exiting after two missed passes and the option given; listens for the Cafe Counter's entries and exits. */
    private BeaconStandIn.Beacon startAndAdvertiseTheCafeCounter(String option, String value) {
        // Option name/value pairs: the misses counter, then the test's own option.
        host.startRanging("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "1", option, value);
        new BCBeaconManager().registerCallback(beaconEvents);
        return air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, null);
    }

    private List<JsonObject> uploadedVisits() {
        return host.api.objects("beaconVisits");
    }

    private static List<BCBeaconVisit> storedVisits() {
        // A parameterised query over the notifier's stored visits, limited to the Cafe Counter.
        return ServiceLocator.getInstance().getNotifier().queryVisits("serialNumber = ?", new String[] {CAFE_COUNTER});
    }

    @Test
    public void aVisitBeginsAndEndsWithItsBeaconAndIsStoredAndUploaded() {
        // A 1 ms holding interval lets the visit end right after the beacon exits.
        BeaconStandIn.Beacon cafeCounter = startAndAdvertiseTheCafeCounter("BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS", "1");

        host.waitUntil("the visit's begin uploaded", () -> air.advertise() >= 0 && !uploadedVisits().isEmpty());
        JsonObject began = uploadedVisits().get(0);
        assertEquals(CAFE_COUNTER, began.get("serialNumber").getAsString());
        assertEquals("site-2", began.get("siteID").getAsString());
        // A just-begun visit is current and has no end yet.
        assertTrue(began.get("currentlyVisiting").getAsBoolean());
        assertNull(began.get("endedAt"));

        cafeCounter.stop();
        // Waits on the first uploaded record gaining endedAt: the end updates the record the begin
        // created.
        host.waitUntil("the visit's end uploaded", () -> air.advertise() >= 0 && uploadedVisits().get(0).has("endedAt"));
        JsonObject ended = uploadedVisits().get(0);
        // Still one record, with the same visit ID as the begin.
        assertEquals(1, uploadedVisits().size());
        assertEquals(began.get("beaconVisitID"), ended.get("beaconVisitID"));
        assertFalse(ended.get("currentlyVisiting").getAsBoolean());
        // lastPostedAt is set once the stored visit's end has been uploaded.
        host.waitUntil("the uploaded end stored", () -> storedVisits().get(0).getLastPostedAt() != null);
        assertEquals(began.get("beaconVisitID").getAsString(), storedVisits().get(0).getBeaconVisitID());
        assertNotNull(storedVisits().get(0).getEndedAt());
    }

    @Test
    public void aBeaconBackWithinTheHoldingIntervalGoesOnWithItsVisit() {
        // 60000 ms holds a visit for one minute after its beacon exits.
        BeaconStandIn.Beacon cafeCounter = startAndAdvertiseTheCafeCounter("BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS", "60000");
        host.waitUntil("the visit's begin uploaded", () -> air.advertise() >= 0 && !uploadedVisits().isEmpty());

        // the beacon exits, but its visit is held for a minute
        cafeCounter.stop();
        host.waitUntil("the Cafe Counter exited", () -> air.advertise() >= 0 && exits.get() == 1);
        cafeCounter.start();
        // Two entries: the first and the return.
        host.waitUntil("the Cafe Counter entered again", () -> air.advertise() >= 0 && entries.get() == 2);
        // One stored visit, still open, and the notifier's current visit has the uploaded ID: the
        // return resumed it rather than starting a second.
        assertEquals(1, storedVisits().size());
        assertNull(storedVisits().get(0).getEndedAt());
        assertEquals(uploadedVisits().get(0).get("beaconVisitID").getAsString(), ServiceLocator.getInstance().getNotifier().getVisit(CAFE_COUNTER).getBeaconVisitID());
        assertEquals(1, uploadedVisits().size());
    }

    @Test
    public void withVisitTrackingSwitchedOffNoVisitIsMade() {
        // With tracking off the beacon still enters and exits; only visits are skipped.
        BeaconStandIn.Beacon cafeCounter = startAndAdvertiseTheCafeCounter(ValteNorSDK.BC_OPTION_BEACON_VISIT_TRACKING_ENABLED, "false");
        host.waitUntil("the Cafe Counter entered", () -> air.advertise() >= 0 && entries.get() == 1);
        cafeCounter.stop();
        host.waitUntil("the Cafe Counter exited", () -> air.advertise() >= 0 && exits.get() == 1);
        // No current visit, no stored one and no upload.
        assertNull(ServiceLocator.getInstance().getNotifier().getVisit(CAFE_COUNTER));
        assertEquals(List.of(), storedVisits());
        assertEquals(List.of(), uploadedVisits());
    }
}

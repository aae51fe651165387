/*
 * Drives BCEventManager from monitored triggers through to upload: beacons added to air are ranged
 * by the running SDK, triggers whose filters match call their callbacks, and the event one of them
 * logs is checked in the objects host.api received and in local storage. Callbacks append to
 * CopyOnWriteArrayLists, which tolerate adds while the waiting test reads them. The second test
 * seeds 2005 posted events, restarts the service and checks that 2000 remain.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.beacon.BeaconStandIn;

/** Triggers monitored through BCEventManager fire from advertised beacons; a logged event is stored and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    /**
     * Every wait below calls air.advertise() before its real check, so each poll advertises the
     * added beacons again; the >= 0 comparison only lets the call head the && chain.
     */
    private final BeaconStandIn air = new BeaconStandIn();
    private final List<BCTriggeredEvent> anyBeaconEvents = new CopyOnWriteArrayList<>();
    private final List<BCTriggeredEvent> coffeeEvents = new CopyOnWriteArrayList<>();
    // fields: the event manager holds its callbacks weakly
    private final BCEventManagerCallback anyBeacon = anyBeaconEvents::add;
    private final BCEventManagerCallback coffee = coffeeEvents::add;

    /**
     * Beacon names in list order, so assertions can compare them with plain List.of strings.
     */
    private static List<String> names(List<BCBeacon> beacons) {
        List<String> names = new ArrayList<>();
        beacons.forEach(beacon -> names.add(beacon.getName()));
        return names;
    }

    @Test
    public void aTriggerFiresOnceItsFiltersMatchAndTheEventItLogsIsStoredAndUploaded() {
        host.startRanging();
        BCEventManager events = BCEventManager.getInstance();
        // An empty filter list lets this trigger fire for any ranged beacon, and a repeat count of
        // Integer.MAX_VALUE keeps it monitored after each firing.
        BCTrigger everyBatch = new BCTrigger("any-beacon", new ArrayList<>());
        everyBatch.setRepeatCount(Integer.MAX_VALUE);
        events.monitorEventWithTrigger(everyBatch, anyBeacon);
        // coffee needs both filters, so it stays silent for the North Hall beacon and fires for
        // the Dock Annex cafe beacon.
        events.monitorEventWithTrigger(new BCTrigger("coffee", List.of(BCEventFilter.filterBySitesNamed(List.of("Dock Annex")),
                BCEventFilter.filterByCategoriesNamed(List.of("Cafe")))), coffee);
        assertTrue(events.getAllMonitoredEventIdentifiers().containsAll(List.of("any-beacon", "coffee")));

        // Major 100, minor 2 ranges as the Lens Gallery beacon in North Hall, which matches only
        // anyBeacon.
        air.addOwnBeacon("C4:7A:11:20:00:02", UUID, 100, 2, -65, null);
        host.waitUntil("the Lens Gallery ranged", () -> air.advertise() >= 0 && !anyBeaconEvents.isEmpty());
        assertTrue("no cafe in North Hall", coffeeEvents.isEmpty());
        // Major 200, minor 1 ranges as Cafe Counter in Dock Annex, which meets both coffee
        // filters.
        air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, null);
        host.waitUntil("coffee triggered", () -> air.advertise() >= 0 && !coffeeEvents.isEmpty());
        BCTriggeredEvent triggered = coffeeEvents.get(0);
        assertEquals(List.of("Cafe Counter"), names(triggered.getFilteredMicroLocation().getBeacons()));
        // the app hands the micro-location on in a parcel, as to another activity
        Parcel parcel = Parcel.obtain();
        triggered.getFilteredMicroLocation().writeToParcel(parcel, 0);
        // The read must start at position 0, where writeToParcel began, or CREATOR would read past
        // the written data.
        parcel.setDataPosition(0);
        assertEquals(List.of("Cafe Counter"), names(((BCMicroLocation) BCMicroLocation.CREATOR.createFromParcel(parcel)).getBeacons()));
        // a trigger's repeat count is 0 unless set: it fired once and the next pass drops it
        host.waitUntil("coffee expired", () -> air.advertise() >= 0 && !events.getAllMonitoredEventIdentifiers().contains("coffee"));
        // There is still one event because coffee was dropped after its single firing, so later
        // passes over Cafe Counter added none.
        assertEquals(1, coffeeEvents.size());

        events.logEvent(triggered.getEvent(), BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH);
        host.waitUntil("the event uploaded", () -> !host.api.objects("events").isEmpty());
        JsonObject uploaded = host.api.objects("events").get(0);
        assertEquals("coffee", uploaded.get("eventIdentifier").getAsString());
        assertEquals("Cafe Counter", uploaded.get("beaconName").getAsString());
        assertEquals("Dock Annex", uploaded.get("siteName").getAsString());
        assertEquals("Cafe", uploaded.get("categoryName").getAsString());
        assertNotNull(uploaded.get("deviceUUID"));
        assertNotNull(uploaded.get("sessionUUID"));
        List stored = events.getStoredEventsForSelection("eventIdentifier = ?", new String[] {"coffee"});
        // The stored row is selected with a ? placeholder bound from the array, and it carries the
        // same ID as the uploaded object.
        assertEquals(uploaded.get("id").getAsString(), ((BCEvent) stored.get(0)).getEventID());
        assertEquals(1, events.getNumberOfVisitsForSelection("siteID = ?", new String[] {"site-2"}));

        events.monitorEventWithTrigger(new BCTrigger("lens", List.of(BCEventFilter.filterByIDs(List.of("beacon-2")))), coffee);
        events.removeMonitoredEvent("any-beacon");
        assertFalse(events.getAllMonitoredEventIdentifiers().contains("any-beacon"));
        assertTrue(events.getAllMonitoredEventIdentifiers().contains("lens"));
        events.removeAllMonitoredEvents();
        assertEquals(List.of(), events.getAllMonitoredEventIdentifiers());
    }

    @Test
    public void eachStartKeepsTheNewest2000PostedEvents() {
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
        List<BCEvent> posted = new ArrayList<>();
        // Start times one millisecond apart from an hour ago order the events, with posted-0
        // oldest and posted-2004 newest; each also has a last-posted time.
        long hourAgo = System.currentTimeMillis() - 3_600_000L;
        for (int i = 0; i < 2005; i++) {
            BCEvent event = new BCEvent();
            event.setEventID("posted-" + i);
            event.setBeganAt(new Date(hourAgo + i));
            event.setEndedAt(new Date(hourAgo + i + 1));
            event.setLastPostedAt(new Date(hourAgo + i + 2));
            posted.add(event);
        }
        host.service().get().getLocalStorageManager().putEvents(posted);
        host.stop();
        host.start(SdkTestHost.SEEDED_TOKEN);
        host.waitUntilPurring();
        List<BCEvent> kept = BCEventManager.getInstance().getStoredEventsForSelection(null, null);
        // 2005 minus 2000 leaves five dropped; posted-4 is the newest of posted-0 to posted-4, so
        // its absence shows the oldest were dropped, not the newest.
        assertEquals(2000, kept.size());
        assertFalse(kept.stream().anyMatch(event -> event.getEventID().equals("posted-4")));
    }
}

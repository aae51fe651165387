/*
 * Runs BCEventFilter factories and BCTrigger limits the way the event manager runs a monitored
 * trigger: each batch helper call passes one ranging batch to an EventTriggerHandler. It reports
 * the names of the beacons in the filtered result, or null when the trigger does not fire. A
 * handler keeps state between batches, so tests of timing, closest-beacon change and smoothing
 * reuse one handler, while batchOfAll builds a fresh one per call. Beacons are instance fields, so
 * the changes one test makes to them are gone before the next test. Time filters are checked
 * around pause, which sleeps just past their shared interval.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valtenor.sdk.BCBeacon.BCProximity;
import com.valtenor.sdk.BCTriggeredEvent.BCTriggerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules of BCEventFilter's factories and of a trigger's repeat count and dates, run the way
 * the event manager runs a monitored trigger on each ranging batch (EventTriggerHandler), on
 * beacons and sites as the seed has them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventFilterRulesTest {
    private static final BCSiteInternal NORTH_HALL = site("site-1", "North Hall");
    private static final BCSiteInternal DOCK_ANNEX = site("site-2", "Dock Annex");
    /** A filter's interval: the checks that it has not yet passed come one right after another, even on a loaded machine. */
    private static final long SHORT = 1000;

    /**
     * Front Door: immediate, 0.3 accuracy, RSSI -55. Lens Gallery: near, 1.5, -65. Cafe Counter:
     * far, 6.0, -80. The filter results below follow from these values.
     */
    private final BCBeaconInternal frontDoor = beacon("beacon-1", "Front Door", NORTH_HALL,
            category("category-1", "Entrance", "zone", "lobby"), BCProximity.BC_PROXIMITY_IMMEDIATE, 0.3, -55);
    private final BCBeaconInternal lensGallery = beacon("beacon-2", "Lens Gallery", NORTH_HALL,
            category("category-2", "Exhibit", "dwell", "60"), BCProximity.BC_PROXIMITY_NEAR, 1.5, -65);
    private final BCBeaconInternal cafeCounter = beacon("beacon-3", "Cafe Counter", DOCK_ANNEX,
            category("category-3", "Cafe", "zone", "cafe"), BCProximity.BC_PROXIMITY_FAR, 6.0, -80);

    private static BCSiteInternal site(String id, String name) {
        BCSiteInternal site = new BCSiteInternal();
        site.setSiteID(id);
        site.setName(name);
        return site;
    }

    /**
     * Wraps a single key/value pair in a one-element array, the form setCustomValues takes.
     */
    private static BCCustomValue[] customValue(String key, String value) {
        BCCustomValue customValue = new BCCustomValue();
        customValue.setKey(key);
        customValue.setValue(value);
        return new BCCustomValue[] {customValue};
    }

    private static BCCategory category(String id, String name, String key, String value) {
        BCCategory category = new BCCategory();
        category.setCategoryID(id);
        category.setName(name);
        category.setCustomValues(customValue(key, value));
        return category;
    }

    /**
     * Every beacon gets measured power -65 and serial "SN-" plus its ID, and only beacon-1 carries
     * its own custom value, exhibit=entrance.
     */
    private static BCBeaconInternal beacon(String id, String name, BCSiteInternal site, BCCategory category,
                                           BCProximity proximity, double accuracy, int rssi) {
        BCBeaconInternal beacon = new BCBeaconInternal();
        beacon.setBeaconID(id);
        beacon.setName(name);
        beacon.setSerialNumber("SN-" + id);
        beacon.setSiteID(site.getSiteID());
        beacon.setSiteName(site.getName());
        beacon.setCategories(new BCCategory[] {category});
        beacon.setCustomValues(id.equals("beacon-1") ? customValue("exhibit", "entrance") : new BCCustomValue[0]);
        beacon.setMeasuredPowerAt1Meter(-65);
        beacon.setProximity(proximity);
        beacon.setAccuracy(accuracy);
        beacon.setRSSI(rssi);
        return beacon;
    }

    private static EventTriggerHandler monitor(BCTrigger trigger) {
        EventTriggerHandler handler = new EventTriggerHandler();
        handler.setTrigger(trigger);
        return handler;
    }

    /** A trigger of these filters that may fire any number of times. */
    private static EventTriggerHandler monitor(BCEventFilter... filters) {
        // The filters go into a mutable copy, and the maximal repeat count keeps these triggers
        // from expiring in any test.
        BCTrigger trigger = new BCTrigger("rule", new ArrayList<>(Arrays.asList(filters)));
        trigger.setRepeatCount(Integer.MAX_VALUE);
        return monitor(trigger);
    }

    /** One ranging batch: the beacons the trigger fired with (by name), or null when it did not fire. */
    private static List<String> batch(EventTriggerHandler handler, BCBeacon... beacons) {
        // The beacons go in as a mutable copy, together with both sites. Any state other than
        // TRIGGERED, such as INCOMPLETE or EXPIRED, maps to null.
        BCTriggeredEvent event = handler.triggerEvent(new ArrayList<>(Arrays.asList(beacons)), List.of(NORTH_HALL, DOCK_ANNEX));
        if (event.getTriggerState() != BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
            return null;
        }
        List<String> names = new ArrayList<>();
        event.getFilteredMicroLocation().getBeacons().forEach(beacon -> names.add(beacon.getName()));
        return names;
    }

    private List<String> batchOfAll(BCEventFilter... filters) {
        // A new handler for each call, so no match history links one assertion to the next.
        return batch(monitor(filters), frontDoor, lensGallery, cafeCounter);
    }

    private static void pause() throws InterruptedException {
        // Sleeps 1,100 ms, 100 ms past each filter's 1,000 ms interval.
        Thread.sleep(SHORT + 100);
    }

    @Test
    public void sitesCategoriesCustomValuesAndIdsSelectTheirBeacons() {
        assertEquals(List.of("Cafe Counter"), batchOfAll(BCEventFilter.filterBySitesNamed(List.of("Dock Annex"))));
        assertEquals(List.of("Front Door", "Lens Gallery"), batchOfAll(BCEventFilter.filterBySitesWithIDs(List.of("site-1"))));
        assertEquals(List.of("Cafe Counter"), batchOfAll(BCEventFilter.filterBySitesWithPredicate(site -> ((BCSite) site).getName().startsWith("Dock"))));
        assertEquals(List.of("Lens Gallery"), batchOfAll(BCEventFilter.filterByCategoriesNamed(List.of("Exhibit"))));
        assertEquals(List.of("Front Door", "Cafe Counter"), batchOfAll(BCEventFilter.filterByCategoriesWithIDs(List.of("category-1", "category-3"))));
        assertEquals(List.of("Lens Gallery"), batchOfAll(BCEventFilter.filterByCategoriesWithCustomValueKeys(List.of("dwell"))));
        assertEquals(List.of("Front Door"), batchOfAll(BCEventFilter.filterByCustomValuesWithKeys(List.of("exhibit"))));
        assertEquals(List.of("Lens Gallery"), batchOfAll(BCEventFilter.filterByIDs(List.of("beacon-2"))));
        // RSSI above -70 keeps -55 and -65 and drops Cafe Counter's -80.
        assertEquals(List.of("Front Door", "Lens Gallery"), batchOfAll(BCEventFilter.filterByPredicate(beacon -> ((BCBeacon) beacon).getRSSI() > -70)));
        // filters narrow in turn: nothing of North Hall is a cafe, so the trigger does not fire
        assertNull(batchOfAll(BCEventFilter.filterBySitesWithIDs(List.of("site-1")), BCEventFilter.filterByCategoriesNamed(List.of("Cafe"))));
    }

    @Test
    public void proximityAccuracyAndRssiSelectAndSmoothTheBeacons() {
        assertEquals(List.of("Lens Gallery"), batchOfAll(BCEventFilter.filterByProximity(BCProximity.BC_PROXIMITY_NEAR)));
        assertEquals(List.of("Front Door", "Cafe Counter"), batchOfAll(BCEventFilter.filterByProximities(List.of(BCProximity.BC_PROXIMITY_IMMEDIATE, BCProximity.BC_PROXIMITY_FAR))));
        // Both bounds are inclusive: accuracies 0.3 and 1.5 pass, 6.0 does not.
        assertEquals(List.of("Front Door", "Lens Gallery"), batchOfAll(BCEventFilter.filterByAccuracyRangeFrom(0.3, 1.5)));

        // An unranged beacon, with accuracy -1 and unknown proximity, is listed first yet not
        // chosen as closest.
        BCBeaconInternal unranged = beacon("beacon-4", "Workshop", DOCK_ANNEX, category("category-3", "Cafe", "zone", "cafe"), BCProximity.BC_PROXIMITY_UNKNOWN, -1, 0);
        assertEquals(List.of("Lens Gallery"), batch(monitor(BCEventFilter.filterByClosestBeacon()), unranged, lensGallery, frontDoor));

        EventTriggerHandler closestChanged = monitor(BCEventFilter.filterByClosestBeaconChanged());
        // The handler remembers the last closest beacon: the second batch yields the same one, so
        // it stays silent, while the third yields a different one and fires.
        assertEquals(List.of("Lens Gallery"), batch(closestChanged, lensGallery, frontDoor));
        assertNull(batch(closestChanged, lensGallery, cafeCounter));
        assertEquals(List.of("Front Door"), batch(closestChanged, frontDoor, lensGallery));

        // two readings at least; the mean RSSI gives the accuracy anew, from the measured power
        EventTriggerHandler smoothedRssi = monitor(BCEventFilter.filterApplySmoothedRSSIOverTimeInterval(2000));
        // A single reading is not enough to fire. With -70 then -74, the mean is -72, and the
        // accuracy from measured power -65 is 10^((-65 − (-72))/20) = 10^(7/20) ≈ 2.24.
        lensGallery.setRSSI(-70);
        assertNull(batch(smoothedRssi, lensGallery));
        lensGallery.setRSSI(-74);
        BCTriggeredEvent smoothed = smoothedRssi.triggerEvent(new ArrayList<>(List.of(lensGallery)), List.of(NORTH_HALL));
        BCBeacon mean = smoothed.getFilteredMicroLocation().getBeacons().get(0);
        assertEquals(-72, (int) mean.getRSSI());
        assertEquals(Math.pow(10, 7 / 20.0), mean.getAccuracy(), 1e-3);
        // The beacon passed in keeps its own -74, so the smoothed values live only on the returned
        // beacon.
        assertEquals(-74, (int) lensGallery.getRSSI());

        // the mean accuracy of each beacon orders them, closest first
        EventTriggerHandler smoothedAccuracy = monitor(BCEventFilter.filterApplySmoothedAccuracyOverTimeInterval(2000));
        // Means over two batches: Front Door (5 + 3)/2 = 4.0 and Lens Gallery (1 + 4)/2 = 2.5, so
        // Lens Gallery comes first.
        frontDoor.setAccuracy(5.0);
        lensGallery.setAccuracy(1.0);
        assertNull(batch(smoothedAccuracy, frontDoor, lensGallery));
        frontDoor.setAccuracy(3.0);
        lensGallery.setAccuracy(4.0);
        assertEquals(List.of("Lens Gallery", "Front Door"), batch(smoothedAccuracy, frontDoor, lensGallery));
    }

    @Test
    public void aTriggerFiresRepeatCountPlusOneTimesWithinItsDates() {
        // An empty filter list matches any batch. A repeat count of 1 allows two firings, and the
        // third batch finds the trigger expired.
        BCTrigger twice = new BCTrigger("twice", new ArrayList<>());
        twice.setRepeatCount(1);
        EventTriggerHandler handler = monitor(twice);
        assertEquals(List.of("Lens Gallery"), batch(handler, lensGallery));
        assertEquals(List.of("Lens Gallery"), batch(handler, lensGallery));
        assertEquals(BCTriggerState.BC_TRIGGER_STATE_EXPIRED, handler.triggerEvent(List.of(lensGallery), List.of()).getTriggerState());

        BCTrigger later = new BCTrigger("later", new ArrayList<>());
        // Valid only from a minute ahead, the trigger is still incomplete; expired a millisecond
        // ago, it reports expired.
        later.setValidFrom(new Date(System.currentTimeMillis() + 60000));
        assertEquals(BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE, monitor(later).triggerEvent(List.of(lensGallery), List.of()).getTriggerState());
        BCTrigger over = new BCTrigger("over", new ArrayList<>());
        over.setExpiresAt(new Date(System.currentTimeMillis() - 1));
        assertEquals(BCTriggerState.BC_TRIGGER_STATE_EXPIRED, monitor(over).triggerEvent(List.of(lensGallery), List.of()).getTriggerState());
    }

    @Test
    public void timeFiltersWaitTheirIntervals() throws InterruptedException {
        EventTriggerHandler betweenTriggers = monitor(BCEventFilter.filterByMinTimeIntervalBetweenTriggers(SHORT));
        EventTriggerHandler betweenMatches = monitor(BCEventFilter.filterByMinTimeIntervalBetweenBeaconMatches(SHORT));
        EventTriggerHandler heardLongEnough = monitor(BCEventFilter.filterByMinTimeIntervalBeaconMatched(SHORT, 5000));
        EventTriggerHandler enteredAgain = monitor(BCEventFilter.filterByEnteredBeaconResetAfterTimeIntervalUnmatched(SHORT));
        EventTriggerHandler anyEnteredAgain = monitor(BCEventFilter.filterByEnteredAnyBeaconResetAfterTimeIntervalAllUnmatched(SHORT));
        EventTriggerHandler neverEntered = monitor(BCEventFilter.filterByNeverEnteredBeacon());
        EventTriggerHandler exited = monitor(BCEventFilter.filterByExitedBeaconAfterTimeIntervalUnmatched(SHORT));
        EventTriggerHandler allExited = monitor(BCEventFilter.filterByExitedAllBeaconsAfterTimeInterval(SHORT));

        // First round, before any interval has passed. Lens Gallery has just matched, so the
        // between-matches filter keeps only Front Door, the never-entered filter keeps only the
        // newcomer, and the exit filters stay silent while both beacons are heard.
        assertEquals(List.of("Lens Gallery"), batch(betweenTriggers, lensGallery));
        assertNull(batch(betweenTriggers, lensGallery));
        assertEquals(List.of("Lens Gallery"), batch(betweenMatches, lensGallery));
        assertEquals(List.of("Front Door"), batch(betweenMatches, lensGallery, frontDoor));
        assertNull(batch(heardLongEnough, lensGallery));
        assertEquals(List.of("Lens Gallery"), batch(enteredAgain, lensGallery));
        assertNull(batch(enteredAgain, lensGallery));
        assertEquals(List.of("Lens Gallery"), batch(anyEnteredAgain, lensGallery));
        // Lens Gallery's recent entry still counts for the any-beacon filter, so Front Door's
        // entry does not fire it.
        assertNull(batch(anyEnteredAgain, frontDoor));
        assertEquals(List.of("Lens Gallery"), batch(neverEntered, lensGallery));
        assertEquals(List.of("Front Door"), batch(neverEntered, lensGallery, frontDoor));
        assertNull(batch(exited, lensGallery, frontDoor));
        assertNull(batch(allExited, lensGallery, frontDoor));
        pause();

        // After the pause every interval has passed, so the interval filters fire again, while
        // never-entered stays silent because both beacons were entered before.
        assertEquals(List.of("Lens Gallery"), batch(betweenTriggers, lensGallery));
        assertEquals(List.of("Lens Gallery", "Front Door"), batch(betweenMatches, lensGallery, frontDoor));
        assertEquals(List.of("Lens Gallery"), batch(heardLongEnough, lensGallery));
        assertEquals(List.of("Lens Gallery"), batch(enteredAgain, lensGallery));
        assertEquals(List.of("Front Door"), batch(anyEnteredAgain, frontDoor));
        assertNull(batch(neverEntered, lensGallery, frontDoor));
        // the Lens Gallery was not heard for the interval: it exited; the Front Door is still heard
        assertEquals(List.of("Lens Gallery"), batch(exited, frontDoor));
        assertNull(batch(allExited, frontDoor));
        pause();

        // no beacon left: the exit filters still run, and the last one to go has exited
        assertEquals(List.of("Front Door"), batch(exited));
        assertEquals(List.of("Front Door"), batch(allExited));
    }

    @Test
    public void newlyReassembledBlockDataFiresOncePerReassembly() throws InterruptedException {
        EventTriggerHandler temperature = monitor(BCEventFilter.filterByReassembledBlockDataWithDataType(BCBeaconUpdates.BCBlockDataType.BC_BLOCK_DATA_TEMP_IN_CELCIUS));
        // Without advertised block data there is nothing to fire on.
        assertNull(batch(temperature, lensGallery));
        // Both beacons get a one-fragment block, but only Lens Gallery's matches the data type the
        // filter asks for, as the result shows. The same block in the next batch does not fire
        // again.
        lensGallery.setAdData(blockData("t-1", "15"), BCBeaconUpdates.BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY);
        frontDoor.setAdData(blockData("c-1", "0"), BCBeaconUpdates.BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY);
        assertEquals(List.of("Lens Gallery"), batch(temperature, lensGallery, frontDoor));
        assertNull(batch(temperature, lensGallery, frontDoor));
        // The clock moves on before the new block is set.
        Thread.sleep(5);
        // A new block identifier is a new reassembly, so the trigger fires once more.
        lensGallery.setAdData(blockData("t-2", "15"), BCBeaconUpdates.BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY);
        assertEquals(List.of("Lens Gallery"), batch(temperature, lensGallery, frontDoor));
    }

    /** One advertised fragment that completes a block of the given id and type. */
    private static Map<String, String> blockData(String id, String type) {
        // Index 0 with a count of 1 makes this single fragment a complete block.
        Map<String, String> fragment = new HashMap<>();
        fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_IDENTIFIER_KEY, id);
        fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_TYPE_KEY, type);
        fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_INDEX_KEY, "0");
        fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_COUNT_KEY, "1");
        fragment.put(BCBeaconUpdates.BC_BLOCK_DATA_KEY, "15.5");
        return fragment;
    }
}

/*
 * Follows BCMicroLocationManager through the calls it makes on app. host.locateDevice places the
 * device near Dock Annex; an added beacon then enters the site and begins a visit, ranging in the
 * site reports that beacon, and stopping it exits the site and ends the visit. Each call adds a
 * line to events, and every wait polls has() for such lines while calling air.advertise(). The
 * second test asks a new manager to range sites gathered in an earlier run before the service
 * starts again, and checks that both are ranged after the device moves.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.beacon.BeaconStandIn;

/** BCMicroLocationManager follows the device's location, the sites it enters and their beacons and visits. */
@RunWith(RobolectricTestRunner.class)
public class MicroLocationTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    private final BeaconStandIn air = new BeaconStandIn();
    /**
     * Guarded by locking the list itself in record and has, since callbacks add to it while the
     * test polls.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Volatile because callbacks write these and the test reads them, so each new value is seen on
     * the next poll.
     */
    private volatile BCSite enteredSite;
    private volatile BCMicroLocation latest;

    /** The app's callback: a line for each call ("enterSite Dock Annex"), the site entered and the latest micro-location. */
    private final BCMicroLocationManagerCallback app = new BCMicroLocationManagerCallback() {
        private void record(String event) {
            synchronized (events) {
                events.add(event);
            }
        }

        public void didBeginVisitForBeaconsWithSerialNumbers(List<String> serialNumbers) { record("beginVisit " + serialNumbers); }
        public void didEndVisitForBeaconsWithSerialNumbers(List<String> serialNumbers) { record("endVisit " + serialNumbers); }
        public void onDidEnterSite(BCSite site) { enteredSite = site; record("enterSite " + site.getName()); }
        public void onDidExitSite(BCSite site) { record("exitSite " + site.getName()); }
        // Only the first ranged beacon's name is recorded.
        public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons) { record("ranged " + site.getName() + " " + beacons.get(0).getName()); }
        // Of each update, only the last micro-location is kept.
        public void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations) { latest = microLocations.get(microLocations.size() - 1); }
        // names sorts the sites, so nearby lines read alphabetically whatever order the sites
        // arrive in.
        public void onDidUpdateNearbySites(List<BCSite> sites) { record("nearby " + names(sites)); }
    };

    private boolean has(String event) {
        synchronized (events) {
            return events.contains(event);
        }
    }

    /**
     * A TreeSet gives sorted names without duplicates; anything that is not a BCSite is cast to
     * BCBeacon.
     */
    private static Set<String> names(Iterable<?> items) {
        Set<String> names = new TreeSet<>();
        for (Object item : items) {
            names.add(item instanceof BCSite ? ((BCSite) item).getName() : ((BCBeacon) item).getName());
        }
        return names;
    }

    @Test
    public void microLocationFollowsTheLocationTheSiteEnteredItsBeaconsAndTheirVisits() {
        // Options go as alternating key and value strings; these set the exit after one miss, set
        // the visit holding interval to 1 ms and cache nearby sites by location.
        host.startRanging("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "1", "BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS", "1",
                "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "true");
        BCMicroLocationManager microLocation = BCMicroLocationManager.newInstance();
        // A 500 m filter; the second test widens it to 5000 m to take in North Hall as well.
        microLocation.setDistanceFilter(500);
        microLocation.startUpdatingMicroLocation(app);
        // a second callback that stops before the exit: the app's callback goes on without it
        BCMicroLocationManagerCallback other = new Calls(host).of(BCMicroLocationManagerCallback.class);
        microLocation.startUpdatingMicroLocation(other);

        // at the Dock Annex: the North Hall, 1.3 km away, is not nearby
        host.locateDevice(51.5100, -0.1300);
        host.waitUntil("the nearby sites", () -> has("nearby [Dock Annex]"));
        assertEquals(Set.of("Dock Annex"), names(microLocation.getNearbySites()));
        assertEquals(51.51, microLocation.getLocation().getLatitude(), 1e-9);

        // Kept so the beacon can be stopped later to bring on the exit.
        BeaconStandIn.Beacon cafeCounter = air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, null);
        host.waitUntil("the Dock Annex entered", () -> air.advertise() >= 0 && has("enterSite Dock Annex") && has("beginVisit [SN-100-0003]"));
        // enteredSite is the object onDidEnterSite delivered, so ranging asks for the very site
        // the SDK entered.
        microLocation.startRangingBeaconsInSite(enteredSite, app);
        // The wait also needs a micro-location whose beacons include site-2, the Dock Annex ID,
        // before latest is read below.
        host.waitUntil("its beacons ranged", () -> air.advertise() >= 0 && has("ranged Dock Annex Cafe Counter")
                && latest.getBeaconsForSiteID().containsKey("site-2"));
        assertTrue(microLocation.isMonitoringSite(enteredSite));
        assertEquals(Set.of("Dock Annex"), names(microLocation.getMonitoredSites()));
        assertEquals(Set.of("Dock Annex"), names(latest.getSites()));
        assertEquals(Set.of("Cafe Counter"), names(latest.getBeaconsForSiteID().get("site-2")));

        microLocation.stopUpdatingMicroLocation(other);
        // With one miss allowed, stopping the beacon leads to the exitSite and endVisit lines.
        cafeCounter.stop();
        host.waitUntil("the Dock Annex exited", () -> air.advertise() >= 0 && has("exitSite Dock Annex") && has("endVisit [SN-100-0003]")
                && latest.getSites().isEmpty());
        microLocation.stopRangingBeaconsInSite(enteredSite, app);
        microLocation.stopMonitoringAllSites();
        assertFalse(microLocation.isMonitoringSite(enteredSite));
        microLocation.stopUpdatingMicroLocation(app);
        // This is false only once app, the last callback, is stopped; other was stopped earlier.
        assertFalse(microLocation.isUpdatingMicroLocation());
    }

    @Test
    public void sitesAskedToRangeBeforeTheServiceStartsAreEachRanged() {
        host.startRanging("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "true");
        BCMicroLocationManager earlier = BCMicroLocationManager.newInstance();
        earlier.setDistanceFilter(5000);
        earlier.startUpdatingMicroLocation(app);
        host.locateDevice(51.5100, -0.1300);
        host.waitUntil("both sites nearby", () -> has("nearby [Dock Annex, North Hall]"));
        // Copied before stopping, so the sites outlive the first run.
        List<BCSite> sites = new ArrayList<>(earlier.getNearbySites());
        host.stop();

        BCMicroLocationManager microLocation = BCMicroLocationManager.newInstance();
        for (BCSite site : sites) {
            // Ranging is asked for before the service starts again, and each site must still be
            // ranged once it runs.
            microLocation.startRangingBeaconsInSite(site, app);
        }
        microLocation.startUpdatingMicroLocation(app);
        host.startRanging("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "true");
        // 330 m on: the SDK looks sites up again only after such a move
        host.locateDevice(51.5130, -0.1300);
        // getRangedSites must name both sites, so neither of the early requests was lost.
        host.waitUntil("both sites ranged", () -> names(microLocation.getRangedSites()).equals(Set.of("Dock Annex", "North Hall")));
    }
}

package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.beacon.BeaconStandIn;

/**
 * Zones are the values of the monitored custom value key ("zone") of the beacons'
 * categories; the sites' custom values of the seed give the Dock Annex's cafe a dwell time of 1 s
 * and an in-zone range of 2-5 s, and the North Hall a suspension time of 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneMonitorTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    private final BeaconStandIn air = new BeaconStandIn();
    private final List<String> events = new ArrayList<>();

    /** The app's zone callback: a line for each call ("enterZone cafe"), marking a dwell or in-zone call out of its time. */
    private final BCZoneMonitorCallback app = new BCZoneMonitorCallback() {
        private synchronized void record(String event) {
            events.add(event);
        }

        public void didEnterZone(BCZone zone) { record("enterZone " + zone.getIdentifier()); }
        public void didExitZone(BCZone zone) { record("exitZone " + zone.getIdentifier()); }
        public void didReenterZone(BCZone zone) { record("reenterZone " + zone.getIdentifier()); }
        public void didEnterSite(BCSite site) { record("enterSite " + site.getName()); }
        public void didExitSite(BCSite site) { record("exitSite " + site.getName()); }
        public void didRangeBeacons(List beacons, BCZone zone) { record("ranged " + zone.getIdentifier() + " " + ((BCBeacon) beacons.get(0)).getName()); }
        public void didDwellInZone(BCZone zone, Integer seconds) {
            long inZone = System.currentTimeMillis() - zone.getLastEnteredZoneAt().getTime();
            record("dwell " + zone.getIdentifier() + " " + seconds + (inZone > seconds * 1000 ? "" : " too soon"));
        }
        public void inZone(BCZone zone, long seconds, long from, long to) {
            record("inZone " + zone.getIdentifier() + " " + from + "-" + to + (from <= seconds && seconds < to ? "" : " at " + seconds));
        }
        public void willSuspendMonitoringInSite(BCSite site, Date until) { record("suspend " + site.getName() + " for " + Math.round((until.getTime() - System.currentTimeMillis()) / 1000.0) + " s"); }
        public void willResumeMonitoringInSite(BCSite site) { record("resume " + site.getName()); }
    };

    private boolean has(String event) {
        synchronized (app) {
            return events.contains(event);
        }
    }

    /** The zone events (no site, ranging or suspension ones), in order. */
    private List<String> zoneEvents() {
        synchronized (app) {
            List<String> zoneEvents = new ArrayList<>();
            events.stream().filter(e -> e.contains("Zone") || e.startsWith("dwell")).forEach(zoneEvents::add);
            return zoneEvents;
        }
    }

    @Test
    public void aZoneIsEnteredDwelledInAndExitedWithItsBeaconAndReenteredOnItsReturn() {
        // started before the SDK runs: the zone monitor waits for the service's start, also
        // through a garbage collection
        BCZoneMonitor zones = new BCZoneMonitor(app, List.of("zone"));
        zones.startMonitoringZones();
        System.gc();
        host.startRanging("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "1");
        BeaconStandIn.Beacon cafeCounter = air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, null);

        host.waitUntil("the cafe entered", () -> air.advertise() >= 0 && has("enterZone cafe") && has("enterSite Dock Annex") && has("ranged cafe Cafe Counter"));
        host.waitUntil("in the cafe for its range", () -> air.advertise() >= 0 && zoneEvents().size() >= 3);

        cafeCounter.stop();
        host.waitUntil("the cafe exited", () -> air.advertise() >= 0 && has("exitZone cafe") && has("exitSite Dock Annex"));
        cafeCounter.start();
        host.waitUntil("the cafe dwelled in again", () -> air.advertise() >= 0 && zoneEvents().size() >= 6);
        assertEquals(List.of("enterZone cafe", "dwell cafe 1", "inZone cafe 2-5", "exitZone cafe", "reenterZone cafe", "dwell cafe 1"), zoneEvents().subList(0, 6));
        zones.stopMonitoringZones();
    }

    @Test
    public void aSiteSuspendsItsZonesUntilResumedAndForAsLongAsItsSuspensionTime() {
        host.startRanging("BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM", "1");
        BCZoneMonitor zones = new BCZoneMonitor(app, List.of("zone"));
        zones.startMonitoringZones();
        air.addOwnBeacon("C4:7A:11:20:00:01", UUID, 100, 1, -65, null);

        // not resumed yet: the first beacon of the North Hall suspends it, for its 2 s
        host.waitUntil("the North Hall suspended", () -> air.advertise() >= 0 && has("suspend North Hall for 2 s"));
        assertFalse(has("enterZone lobby"));
        zones.resumeMonitoringZonesInAllSites();
        assertTrue(has("resume North Hall"));
        host.waitUntil("the lobby entered", () -> air.advertise() >= 0 && has("enterZone lobby"));
        zones.suspendMonitoringZonesInAllSites();
        assertEquals(List.of("enterZone lobby", "exitZone lobby"), zoneEvents());
    }
}

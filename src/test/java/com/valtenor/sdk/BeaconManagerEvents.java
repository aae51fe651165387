package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app's beacon manager callback for tests: keeps the latest ranged beacons, the last site
 * entered, the last state determined for each site or beacon (by name) and a line for each site
 * entered or exited and each beacon exited ("enterSite North Hall", "exitSite North Hall",
 * "exitBeacon Workshop"). The SDK calls it on the main thread.
 */
final class BeaconManagerEvents extends BCBeaconManagerCallback {
    private final List<String> events = new ArrayList<>();
    private final Map<String, String> states = new HashMap<>();
    private List<BCBeacon> ranged = new ArrayList<>();
    BCSite enteredSite;

    /** The beacon of that name in the latest didRangeBeacons, or null. */
    synchronized BCBeacon ranged(String name) {
        for (BCBeacon beacon : ranged) {
            if (name.equals(beacon.getName())) {
                return beacon;
            }
        }
        return null;
    }

    synchronized boolean has(String event) {
        return events.contains(event);
    }

    /** The state last determined for the site or beacon of that name, e.g. "BC_SITE_STATE_INSIDE", or null. */
    synchronized String state(String name) {
        return states.get(name);
    }

    @Override
    public synchronized void didRangeBeacons(List beacons) {
        ranged = new ArrayList<>(beacons);
    }

    @Override
    public synchronized void didEnterSite(BCSite site) {
        enteredSite = site;
        events.add("enterSite " + site.getName());
    }

    @Override
    public synchronized void didExitSite(BCSite site) {
        events.add("exitSite " + site.getName());
    }

    @Override
    public synchronized void didDetermineState(BCSite.BCSiteState state, BCSite site) {
        states.put(site.getName(), state.name());
    }

    @Override
    public synchronized void didDetermineState(BCBeacon.BCBeaconState state, BCBeacon beacon) {
        states.put(beacon.getName(), state.name());
    }

    @Override
    public synchronized void didExitBeacons(List beacons) {
        for (Object beacon : beacons) {
            events.add("exitBeacon " + ((BCBeacon) beacon).getName());
        }
    }
}

package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Callback used to receive notifications from a zone monitor.
 */
public interface BCZoneMonitorCallback {
    /**
     * Informs the delegate that the user has entered a monitored zone.
     *
     * @param zone The zone that the user has entered
     */
    void didEnterZone(BCZone zone);

    /**
     * Informs the delegate that the user has exited a monitored zone.
     *
     * @param zone The zone that the user has exited
     */
    void didExitZone(BCZone zone);

    /**
     * Informs the delegate that the user has re-entered a monitored zone.
     *
     * @param zone The zone that the user has re-entered
     */
    void didReenterZone(BCZone zone);

    /**
     * Informs the delegate that the user has entered a site.
     *
     * @param site The site that the user has entered
     */
    void didEnterSite(BCSite site);

    /**
     * Informs the delegate that the user has exited a site.
     *
     * @param site The site that the user has exited
     */
    void didExitSite(BCSite site);

    /**
     * Informs the delegate of the beacons ranged in a monitored zone.
     *
     * @param beacons The ranged beacons
     * @param zone    Zone which contains the beacons
     */
    void didRangeBeacons(List beacons, BCZone zone);

    /**
     * Informs the delegate of the time the user has dwelled in a monitored zone.
     *
     * @param zone          The zone the user is dwelling in
     * @param secondsInZone Seconds the user has spent in the zone
     */
    void didDwellInZone(BCZone zone, Integer secondsInZone);

    /**
     * Reports time spent in a zone between an entry and an exit.
     *
     * @param zone     Zone that was entered
     * @param entry    Time when the monitor entered the zone
     * @param exit     Time when the monitor exited the zone
     * @param interval Duration between `entry` and `exit`
     */
    void inZone(BCZone zone, long entry, long exit, long interval);

    /**
     * Informs the delegate that monitoring in a site will be suspended until a given date.
     *
     * @param site  The site for which monitoring will be suspended
     * @param until Time when the zone monitor will resume monitoring the site
     */
    void willSuspendMonitoringInSite(BCSite site, Date until);

    /**
     * Informs the delegate that monitoring in a site will resume.
     *
     * @param site The site for which monitoring will resume
     */
    void willResumeMonitoringInSite(BCSite site);
}

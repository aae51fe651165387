/*
 * Checks BCLocalNotificationManager in two ways. The first test schedules notifications, cancels
 * one, restarts the process and advertises a matching beacon; the remaining notification then
 * reaches the registered callback and the system NotificationManager, and leaves the schedule. The
 * second test ranges nothing and calls findFirstLocalNotificationForBeacons with a built beacon
 * and site, so each scheduled notification that fails one condition (site, category, proximity or
 * fire-after time) is passed over. A notification with no site still matches, and so does one
 * whose site has no ID but the same name.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.valtenor.sdk.BCBeacon.BCProximity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.beacon.BeaconStandIn;

/** Local notifications scheduled for a site, categories and a proximity are posted when such a beacon is ranged. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final String UUID = "3F2A9C61-7B4E-4D2A-9E10-5C6B8A7D1E42";

    @Rule
    public final SdkTestHost host = new SdkTestHost();

    /**
     * IDs handed to the callback, in call order; a CopyOnWriteArrayList lets callbacks add while
     * the waiting test reads.
     */
    private final List<Integer> notified = new CopyOnWriteArrayList<>();
    // a field: the manager holds its callbacks weakly
    private final BCLocalNotificationManagerCallback app = notified::add;

    /**
     * Only an ID and a name are set; the second test passes a null ID and still matches dockAnnex,
     * whose name is the same.
     */
    private static BCSite site(String id, String name) {
        BCSiteInternal site = new BCSiteInternal();
        site.setSiteID(id);
        site.setName(name);
        return site;
    }

    private static BCCategory category(String name) {
        BCCategory category = new BCCategory();
        category.setName(name);
        return category;
    }

    /** A notification for beacons of the category in the site, at the proximity or closer. */
    private static BCLocalNotification notification(int id, BCSite site, String category, BCProximity proximity) {
        BCLocalNotification notification = new BCLocalNotification(id);
        notification.setFireInSite(site);
        notification.setFireInCategories(List.of(category(category)));
        notification.setFireInProximity(proximity);
        notification.setAlertContentTitle("Coffee time");
        notification.setAlertContentText("The cafe is open");
        // The activity is named by string within the test application; the first test checks that
        // the posted notification's content intent is immutable.
        notification.setContentIntent(new Intent().setClassName(RuntimeEnvironment.getApplication(), "lanlera.MainActivityLib"));
        return notification;
    }

    /**
     * getScheduledLocalNotifications returns a raw List, so each entry is cast to read its ID,
     * keeping list order.
     */
    private static List<Integer> ids(List scheduled) {
        List<Integer> ids = new ArrayList<>();
        for (Object notification : scheduled) {
            ids.add(((BCLocalNotification) notification).getID());
        }
        return ids;
    }

    @Test
    public void aScheduledNotificationSurvivesARestartAndIsPostedWhenItsBeaconIsRanged() {
        host.startRanging();
        BCLocalNotificationManager notifications = BCLocalNotificationManager.getInstance();
        notifications.scheduleLocalNotification(notification(7, site("site-2", "Dock Annex"), "Cafe", BCProximity.BC_PROXIMITY_FAR));
        notifications.scheduleLocalNotification(notification(8, site("site-1", "North Hall"), "Exhibit", BCProximity.BC_PROXIMITY_NEAR));
        // Cancelling 8 right after scheduling it leaves 7 alone in the schedule.
        notifications.cancelLocalNotification(8);
        assertEquals(List.of(7), ids(notifications.getScheduledLocalNotifications()));
        notifications.registerLocalNotificationManagerCallback(7, app);

        // The schedule is set before this restart, and reading it afterwards still gives 7.
        host.restartAfterProcessDeath();
        host.waitUntil("running again", ValteNorSDKService::isRunning);
        assertEquals(List.of(7), ids(notifications.getScheduledLocalNotifications()));
        BeaconStandIn air = new BeaconStandIn();
        // Major 200, minor 1 ranges as a Cafe beacon in Dock Annex, within far, which is what
        // notification 7 asks for.
        air.addOwnBeacon("C4:7A:11:20:00:03", UUID, 200, 1, -77, null);
        // posted once: then it is no longer scheduled
        host.waitUntil("notified", () -> air.advertise() >= 0 && !notified.isEmpty() && notifications.getScheduledLocalNotifications().isEmpty());
        assertEquals(List.of(7), notified);
        NotificationManager system = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The system notification carries the same ID, 7, as the BCLocalNotification.
        Notification posted = shadowOf(system).getNotification(7);
        assertEquals("Coffee time", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The cafe is open", posted.extras.getString(Notification.EXTRA_TEXT));
        // as Android 8+ and 12+ ask of an app that targets them (34): a channel, an immutable content intent
        assertNotNull(system.getNotificationChannel(posted.getChannelId()));
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        notifications.removeValteNorSDKCallback(7);
    }

    @Test
    public void theFirstNotificationOfTheSiteWhoseCategoryABeaconWithinItsProximityHasIsChosen() {
        BCLocalNotificationManager notifications = BCLocalNotificationManager.getInstance();
        BCSite dockAnnex = site("site-2", "Dock Annex");
        BCBeaconInternal cafeCounter = new BCBeaconInternal();
        cafeCounter.setCategories(new BCCategory[] {category("Cafe")});
        cafeCounter.setProximity(BCProximity.BC_PROXIMITY_NEAR);
        // Nothing is ranged here: the beacon carries only a category and a proximity, and the
        // matching method is called directly.
        List<BCBeacon> ranged = List.of(cafeCounter);

        BCLocalNotification byName = notification(1, site(null, "Dock Annex"), "Cafe", BCProximity.BC_PROXIMITY_NEAR);
        notifications.scheduleLocalNotification(byName, false);
        assertSame(byName, notifications.findFirstLocalNotificationForBeacons(ranged, dockAnnex));
        // cancelAllLocalNotifications empties the schedule, so byName cannot match in the cases
        // that follow.
        notifications.cancelAllLocalNotifications();

        // Each of 2 to 5 fails one condition against a Cafe beacon at near in dockAnnex: 2 is in
        // North Hall, 3 wants Exhibit, 4 needs immediate, which is nearer than near, and 5 may not
        // fire for another 60000 ms.
        notifications.scheduleLocalNotification(notification(2, site("site-1", "North Hall"), "Cafe", BCProximity.BC_PROXIMITY_FAR), false);
        notifications.scheduleLocalNotification(notification(3, dockAnnex, "Exhibit", BCProximity.BC_PROXIMITY_FAR), false);
        notifications.scheduleLocalNotification(notification(4, dockAnnex, "Cafe", BCProximity.BC_PROXIMITY_IMMEDIATE), false);
        // An unknown proximity does not stop this one matching, as anySite shows below; only its
        // fire-after time does.
        BCLocalNotification later = notification(5, dockAnnex, "Cafe", BCProximity.BC_PROXIMITY_UNKNOWN);
        later.setFireAfter(new Date(System.currentTimeMillis() + 60000));
        notifications.scheduleLocalNotification(later, false);
        assertNull("other site, other category, too far, not yet", notifications.findFirstLocalNotificationForBeacons(ranged, dockAnnex));

        BCLocalNotification anySite = notification(6, null, "Cafe", BCProximity.BC_PROXIMITY_UNKNOWN);
        notifications.scheduleLocalNotification(anySite, false);
        // anySite, which has no site at all, is found even though it was scheduled after 2 to 5,
        // since none of those matches.
        assertSame(anySite, notifications.findFirstLocalNotificationForBeacons(ranged, dockAnnex));
        notifications.cancelAllLocalNotifications();
    }
}

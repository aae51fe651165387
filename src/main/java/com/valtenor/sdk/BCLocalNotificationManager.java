/*
 * Keeps scheduled local notifications in memory keyed by id, saves them to the service's
 * SharedPreferences, and posts an Android notification when a site update reports beacons that
 * match one. The constructor sets a range listener on the site manager and registers a service
 * callback; each service start sets the listener again on the current site manager and saves all
 * scheduled notifications. On each update, findFirstLocalNotificationForBeacons narrows by site
 * and date, then matches proximity and category names. The match is posted under its id, reported
 * to callbacks registered for that id, then cancelled. A static map of background notifications
 * per context is kept apart from all this.
 */
package com.valtenor.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.valtenor.sdk.BCBeacon.BCProximity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class BCLocalNotificationManager {
    /**
     * Also serves as the notification channel id when the channel and builder are created, so
     * changing it moves fired notifications to a different channel.
     */
    private static final String TAG = "BCLocalNotificationManager";
    // scheduled local notifications by id
    Map mLocalNotifications;
    //app context, notification
    private static Map mApplicationNotifications;
    // notification delegate
    WeakHashMap mLocalNotificationManagerCallbacks;
    // strong references to the boxed ids used as keys above, so registered entries stay
    private final Set mLocalNotificationManagerCallbackKeys = new HashSet();
    /**
     * Any exception while building or posting is swallowed; the cancel step is then never reached,
     * so the notification stays scheduled and can match on a later update.
     */
    private SiteUpdateListener mLocalNotificationManagerCallback = new SiteUpdateListener() {
        @Override public void onSiteUpdated(BCSiteInternal newSite, List beacons) {
            // Null when nothing is scheduled, the beacon list is null or empty, the site is null,
            // or nothing matches.
            BCLocalNotification firstNotification = findFirstLocalNotificationForBeacons(beacons, newSite);
            if (firstNotification != null) {
                try {
                    // Without a service context nothing is posted and the notification stays
                    // scheduled.
                    if (ValteNorSDKService.getServiceContext() != null) {
                        // without a content intent this throws and the local notification is not fired
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ValteNorSDKService.getServiceContext());
                        // Puts the component's declared parent activities under the content
                        // intent, so Back leads through them after a tap.
                        stackBuilder.addParentStack(firstNotification.getContentIntent().getComponent());
                        stackBuilder.addNextIntent(firstNotification.getContentIntent());
                        // Request code 0 with FLAG_UPDATE_CURRENT: content intents that differ
                        // only in extras share one PendingIntent, and the latest extras win. Immutable, as
                        // Android 12+ requires of apps that target it.
                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // Android 8+ shows a notification only in a channel: local notifications have theirs
                        NotificationManagerCompat.from(ValteNorSDKService.getServiceContext()).createNotificationChannel(new NotificationChannelCompat.Builder(TAG, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Local notifications").build());
                        // new notification
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(ValteNorSDKService.getServiceContext(), TAG).setContentTitle(firstNotification.getAlertContentTitle())
                                                                                                                                    .setContentText(firstNotification.getAlertContentText())
                                                                                                                                    .setContentIntent(resultPendingIntent)
                                                                                                                                    .setAutoCancel(true);
                        // set the small icon
                        if (firstNotification.getAlertSmallIcon() == null) {
                            // use app icon by default
                            int applicationIcon = 0;
                            // If the package lookup fails, the icon stays 0 and is still passed to
                            // setSmallIcon.
                            try {
                                PackageInfo info = ValteNorSDKService.getServiceContext().getPackageManager().getPackageInfo(ValteNorSDKService.getServiceContext().getPackageName(), 0);
                                applicationIcon = info.applicationInfo.icon;
                            } catch (Exception e) {
                                BCLog.Log.e(TAG, e.toString());
                            }
                            builder.setSmallIcon(applicationIcon);
                        } else {
                            builder.setSmallIcon(firstNotification.getAlertSmallIcon());
                        }
                        // set the sound
                        if (firstNotification.getAlertSound() == null) {
                            // With no sound set, the device's current default notification sound
                            // is used.
                            builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(ValteNorSDKService.getServiceContext(), RingtoneManager.TYPE_NOTIFICATION));
                        } else {
                            builder.setSound(firstNotification.getAlertSound());
                        }
                        BCLog.Log.d(TAG, "firing local notification");
                        // fire!
                        NotificationManager notificationManager = (NotificationManager) ValteNorSDKService.getServiceContext().getSystemService(ValteNorSDKService.getServiceContext().NOTIFICATION_SERVICE);
                        // The local notification id is also the Android notification id, so a new
                        // post with the same id replaces the one in the shade.
                        notificationManager.notify(firstNotification.getID(), builder.build());
                        BCLog.Log.d(TAG, "fired local notification");
                        // Same lock as register and remove, so the map cannot change from another
                        // thread while it is scanned.
                        synchronized (mLocalNotificationManagerCallbacks) {
                            for (Iterator iter = mLocalNotificationManagerCallbacks.entrySet().iterator(); iter.hasNext(); ) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                // Every entry is scanned and its key is unboxed for comparison.
                                // onDidNotify runs inside this iteration, so changing the callback
                                // map from within it breaks the iterator, and the swallowed
                                // exception skips the cancel below.
                                if ((Integer) entry.getKey() == firstNotification.getID()) {
                                    // notify delegate
                                    BCLocalNotificationManagerCallback localNotificationManagerCallback = (BCLocalNotificationManagerCallback) entry.getValue();
                                    if (localNotificationManagerCallback != null) {
                                        localNotificationManagerCallback.onDidNotify(firstNotification.getID());
                                    } else {
                                        // Removal goes through the iterator, the only way allowed
                                        // while the iteration is in progress.
                                        iter.remove();
                                    }
                                }
                            }
                        }
                        // cancel the notification from the list
                        cancelLocalNotification(firstNotification.getID());
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Registered by the constructor, and again when a stored schedule arrives before the service
     * has a context. On start it saves every scheduled notification, not just that one.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        // Runs once for each service start reported to this callback.
        @Override public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // each start of the service comes with a new site manager, which gets the site listener
            mSiteManagerInternal = ServiceLocator.getInstance().getRequestManager();
            mSiteManagerInternal.setRangeListener(mLocalNotificationManagerCallback);
            // after service is started, store the scheduled notifications
            if (mLocalNotifications != null) {
                // Every value in the map is copied, so notifications scheduled with store set to
                // false are saved to storage here too.
                saveLocalNotificationsToStorage(new ArrayList(mLocalNotifications.values()));
            }
        }

        // The remaining service events need no handling here.
        @Override public void onDidStopService() {
        }

        @Override public void onScanResult(String contents) {
        }

        @Override public void onDidFailWithError(BCError error) {
        }

        @Override public void onScanStart(String scanId, long timestamp) {
        }

        @Override public void onScanStop(String scanId, long timestamp) {
        }
    };

    /**
     * Replaced on each service start; the range listener is always set on whichever manager is
     * current.
     */
    private SiteManager mSiteManagerInternal;

    /**
     * Package-private; getInstance returns the holder's single instance, and newInstance builds
     * more. The service callback is registered under the class name, the same key
     * scheduleLocalNotification uses when it registers again.
     */
    BCLocalNotificationManager() {
        mLocalNotificationManagerCallbacks = new WeakHashMap();
        mLocalNotifications = new ConcurrentHashMap();
        mSiteManagerInternal = ServiceLocator.getInstance().getRequestManager();
        // add a callback for when the site is updated
        mSiteManagerInternal.setRangeListener(mLocalNotificationManagerCallback);
        ValteNorSDKService.registerServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
    }

    /**
     * Returns the first filtered notification with a category name shared by some beacon whose
     * proximity is accepted. Map iteration order is unspecified, so "first" is neither lowest id
     * nor earliest scheduled. Example: a notification for category "Sale" at NEAR, with a beacon
     * at IMMEDIATE tagged "Entry" and "Sale", matches on "Sale"; the same beacon at FAR does not.
     */
    final BCLocalNotification findFirstLocalNotificationForBeacons(List beacons, BCSite site) {
        if (mLocalNotifications.size() <= 0) {
            return null;
        }
        if (beacons == null || beacons.size() <= 0) {
            return null;
        }
        if (site == null) {
            return null;
        }
        List availableLocalNotifications = new ArrayList(mLocalNotifications.values());
        // The site and the current time go to BeaconListFilters; only what it returns is matched
        // below.
        List filteredNotifications = BeaconListFilters.filterNotificationsBySite(availableLocalNotifications, site, new Date());
        if (filteredNotifications.size() <= 0) {
            return null;
        }
        // Local Notifications can have multiple categories and multiple beacons, in this case one of the categories must exist within the beacon categories
        for (Iterator iter = filteredNotifications.iterator(); iter.hasNext(); ) {
            BCLocalNotification localNotification = (BCLocalNotification) iter.next();
            // A notification with null or empty categories can never fire from here.
            if (localNotification.getFireInCategories() == null || localNotification.getFireInCategories().size() <= 0) {
                continue;
            }
            for (Iterator beaconIterator = beacons.iterator(); beaconIterator.hasNext(); ) {
                BCBeaconInternal beacon = (BCBeaconInternal) beaconIterator.next();
                // Beacons without categories cannot match any notification.
                if (beacon.getCategories() != null && beacon.getCategories().length > 0) {
                    // is the beacons proximity within the requested range of proximities?
                    if (shouldNotifyForRequestedProximity(localNotification.getFireInProximity(), beacon.getProximity())) {
                        for (BCCategory beaconCategory : beacon.getCategories()) {
                            for (Iterator iterCat = localNotification.getFireInCategories().iterator(); iterCat.hasNext(); ) {
                                BCCategory category = (BCCategory) iterCat.next();
                                // Only names are compared, with case-sensitive String.equals; the
                                // category objects themselves may differ.
                                if (category.getName().equals(beaconCategory.getName())) {
                                    BCLog.Log.d(TAG, "found first local notification for beacons");
                                    return localNotification;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null until the first registerForBackgroundNotifications call. The map is static, so every
     * manager instance shares it.
     */
    public static Map getApplicationNotifications() {
        return mApplicationNotifications;
    }

    /**
     * Returns the shared instance.
     * @return instance
     */
    public static BCLocalNotificationManager getInstance() {
        // lazy singleton holder
        return BCLocalNotificationManagerHolder.instance;
    }

    /**
     * Builds an instance separate from the shared one, with its own schedule and callbacks, that
     * registers its own listener and service callback.
     */
    public static BCLocalNotificationManager newInstance() {
        return new BCLocalNotificationManager();
    }

    /**
     * Holds one entry per context, and a later call for the same context replaces its id and
     * Notification pair.
     */
    public static void registerForBackgroundNotifications(final Context applicationContext, final int notificationID, final Notification localNotification) {
        if (mApplicationNotifications == null) {
            mApplicationNotifications = new ConcurrentHashMap();
        }
        mApplicationNotifications.put(applicationContext, new AbstractMap.SimpleEntry(notificationID, localNotification));
    }

    /**
     * Removes the background notification registered for the context.
     */
    public static void removeBackgroundNotification(final Context appContext) {
        // Does nothing if nothing was ever registered.
        if (mApplicationNotifications != null) {
            mApplicationNotifications.remove(appContext);
        }
    }

    /**
     * Removes every per-id key written by saveLocalNotificationsToStorage; for id 7 one of them is
     * "BCLocalNotification_7_FireAfter". Without a service context nothing is removed, and any
     * exception is swallowed.
     */
    private void removeLocalNotificationFromStorage(BCLocalNotification localNotification) {
        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                String serviceContextPackage = ValteNorSDKService.getServiceContext().getPackageName();
                SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(serviceContextPackage, Context.MODE_PRIVATE);
                String localNotificationID = String.valueOf(localNotification.getID());
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteID", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteName", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireAfter", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInCategories", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_FireInProximity", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertContentTitle", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertContentText", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertSmallIcon", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_AlertSound", localNotificationID));
                editor.remove(String.format(Locale.US, "BCLocalNotification_%s_ContentIntentClassName", localNotificationID));
                // only this id leaves the stored id set, so the others are still restored
                Set<String> localNotificationsSet = new HashSet<String>(preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
                localNotificationsSet.remove(localNotificationID);
                editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
                // commit writes synchronously; its boolean result is ignored.
                editor.commit();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Stored ids are merged into the existing id set rather than replacing it. Null fields are
     * skipped, so a key saved earlier for the same id stays in storage when that field is now
     * null.
     */
    final void saveLocalNotificationsToStorage(List localNotifications) {

        BCLog.Log.d(TAG, "storeLocalNotifications");

        // Nothing is saved without a service context; scheduleLocalNotification defers its save
        // until the service starts instead.
        if (ValteNorSDKService.getServiceContext() == null) return;
        String serviceContextPackage = ValteNorSDKService.getServiceContext().getPackageName();
        SharedPreferences preferences = ValteNorSDKService.getServiceContext().getSharedPreferences(serviceContextPackage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // copy, the set returned by the preferences must not be modified
        Set<String> localNotificationsSet = new HashSet<String>(preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
        for (Iterator iter = localNotifications.iterator(); iter.hasNext(); ) {
            BCLocalNotification localNotification = (BCLocalNotification) iter.next();
            String localNotificationID = String.valueOf(localNotification.getID());
            localNotificationsSet.add(localNotificationID);
            if (localNotification.getFireInSite() != null) {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteID", localNotificationID), localNotification.getFireInSite().getSiteID());
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInSiteName", localNotificationID), localNotification.getFireInSite().getName());
            }
            if (localNotification.getFireAfter() != null) {
                // Stored as epoch milliseconds from Date.getTime.
                editor.putLong(String.format(Locale.US, "BCLocalNotification_%s_FireAfter", localNotificationID), localNotification.getFireAfter().getTime());
            }
            if (localNotification.getFireInCategories() != null) {
                Set<String> fireInCategoriesSet = new HashSet();
                for (Iterator iterFireInCategories = localNotification.getFireInCategories().iterator(); iterFireInCategories.hasNext(); ) {
                    BCCategory fireInCategory = (BCCategory) iterFireInCategories.next();
                    // Only category names are kept, so two categories with the same name collapse
                    // into one entry.
                    fireInCategoriesSet.add(fireInCategory.getName());
                }
                editor.putStringSet(String.format(Locale.US, "BCLocalNotification_%s_FireInCategories", localNotificationID), fireInCategoriesSet);
            }
            if (localNotification.getFireInProximity() != null) {
                // Stored as the enum value's toString text.
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_FireInProximity", localNotificationID), localNotification.getFireInProximity().toString());
            }
            if (localNotification.getAlertContentTitle() != null) {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentTitle", localNotificationID), localNotification.getAlertContentTitle());
            }
            if (localNotification.getAlertContentText() != null) {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertContentText", localNotificationID), localNotification.getAlertContentText());
            }
            if (localNotification.getAlertSmallIcon() != null) {
                // The icon resource id is stored as its decimal string.
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertSmallIcon", localNotificationID), localNotification.getAlertSmallIcon().toString());
            }
            if (localNotification.getAlertSound() != null) {
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_AlertSound", localNotificationID), localNotification.getAlertSound().toString());
            }
            if (localNotification.getContentIntent() != null) {
                // Only the class name of the intent's component is kept, not its action or extras.
                // An intent with no component throws here before commit, so nothing from the batch
                // is saved.
                editor.putString(String.format(Locale.US, "BCLocalNotification_%s_ContentIntentClassName", localNotificationID), localNotification.getContentIntent().getComponent().getClassName());
            }
            BCLog.Log.d(TAG, "Stored localNotification %s", localNotificationID);
        }
        // The merged id set is written once after the loop, in the same commit as the fields.
        editor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
        editor.commit();

    }

    /**
     * A wider requested proximity accepts every closer one: UNKNOWN accepts any beacon, and FAR
     * accepts IMMEDIATE, NEAR and FAR. For example, NEAR requested with a FAR beacon gives false.
     * A null requested proximity makes the switch throw NullPointerException.
     */
    private boolean shouldNotifyForRequestedProximity(BCProximity requestedProximity, BCProximity beaconProximity) {
        switch (requestedProximity) {
            case BC_PROXIMITY_UNKNOWN:
                return true;
            case BC_PROXIMITY_IMMEDIATE:
                return beaconProximity == BCProximity.BC_PROXIMITY_IMMEDIATE;
            case BC_PROXIMITY_NEAR:
                return (beaconProximity == BCProximity.BC_PROXIMITY_IMMEDIATE || beaconProximity == BCProximity.BC_PROXIMITY_NEAR);
            case BC_PROXIMITY_FAR:
                return (beaconProximity == BCProximity.BC_PROXIMITY_IMMEDIATE || beaconProximity == BCProximity.BC_PROXIMITY_NEAR || beaconProximity == BCProximity.BC_PROXIMITY_FAR);
            // Any other requested value never fires.
            default:
                BCLog.Log.d(TAG, "should not notify for requested proximity");
                return false;
        }
    }

    /**
     * Storage entries are removed first, then the map is cleared. Without a service context only
     * the map is cleared. Registered callbacks are kept.
     */
    public void cancelAllLocalNotifications() {
        BCLog.Log.d(TAG, "cancelAllLocalNotifications");
        for (Iterator iter = mLocalNotifications.values().iterator(); iter.hasNext(); ) {
            BCLocalNotification localNotification = (BCLocalNotification) iter.next();
            removeLocalNotificationFromStorage(localNotification);
        }
        mLocalNotifications.clear();
    }

    public void cancelLocalNotification(int id) {
        BCLog.Log.d(TAG, "cancelLocalNotification");
        // The id is boxed to Integer for the lookup, matching the keys put by
        // scheduleLocalNotification.
        if (mLocalNotifications.containsKey(id)) {
            removeLocalNotificationFromStorage((BCLocalNotification) mLocalNotifications.get(id));
            mLocalNotifications.remove(id);
        }
    }

    /**
     * Returns a new list, so changing it leaves the schedule untouched, though it holds the same
     * notification objects.
     */
    public List getScheduledLocalNotifications() {
        return new ArrayList(mLocalNotifications.values());
    }

    /**
     * Set a delegate to be triggered on Local Notification events
     * @param notificationID  The unique identifier for the BCLocalNottification that you want to be alerted when fired
     * @param callback An implementation of the BCLocalNotificationManagerCallback.
     */
    public void registerLocalNotificationManagerCallback(int notificationID, BCLocalNotificationManagerCallback callback) {
        // A null callback is ignored without any error.
        if (callback == null) return;
        synchronized (mLocalNotificationManagerCallbacks) {
            // Boxed once so the same Integer object goes into both the weak map and the strong key
            // set. The set keeps that key reachable, so the weak entry is not dropped by garbage
            // collection.
            Integer key = notificationID;
            // Replaces any callback already registered for this id.
            mLocalNotificationManagerCallbacks.put(key, callback);
            mLocalNotificationManagerCallbackKeys.add(key);
        }
    }

    /**
     * Remove a registered delegate implementation when done listening to callback events.
     * @param notificationID The unique identifier of the BCLocalNotification the delegate was registered for
     */
    public void removeValteNorSDKCallback(int notificationID) {
        synchronized (mLocalNotificationManagerCallbacks) {
            // The boxed id finds the stored key by equals, and the key's strong reference goes
            // with it.
            mLocalNotificationManagerCallbacks.remove(notificationID);
            mLocalNotificationManagerCallbackKeys.remove(notificationID);
        }
    }

    /**
     * just overload for convenience, stores the notification
     * @param notification The local notification to schedule
     */
    public void scheduleLocalNotification(BCLocalNotification notification) {
        // Same as calling the two-argument form with store set to true.
        scheduleLocalNotification(notification, true);
    }

    public void scheduleLocalNotification(BCLocalNotification notification, boolean store) {
        BCLog.Log.d(TAG, "scheduleLocalNotification");
        // A null fire date is set to now on the caller's own object.
        if (notification.getFireAfter() == null) {
            notification.setFireAfter(new Date());
        }
        // A notification with the same id replaces the earlier one in memory.
        mLocalNotifications.put(notification.getID(), notification);

        if (store) {
            if (ValteNorSDKService.getServiceContext() == null) {
                BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
                // When the service starts, this callback saves the whole schedule, this
                // notification included.
                ValteNorSDKService.registerServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
                return;
            }
            // Only this notification is written; ids stored earlier stay because the id set is
            // merged.
            ArrayList notifications = new ArrayList();
            notifications.add(notification);
            saveLocalNotificationsToStorage(notifications);
        }
    }

}

package com.valtenor.sdk;

/**
 * Callback used to receive notifications from the BCLocalNotificationManager.
 */
public interface BCLocalNotificationManagerCallback {
    /**
     * Informs the delegate that a scheduled local notification has been posted.
     *
     * @param notificationID The unique identifier of the BCLocalNotification that was posted
     */
    void onDidNotify(int notificationID);
}

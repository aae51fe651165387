/*
 * Holds the single shared manager, created when getInstance first uses it.
 */
package com.valtenor.sdk;

class BCLocalNotificationManagerHolder {
    static final BCLocalNotificationManager instance = new BCLocalNotificationManager();
}

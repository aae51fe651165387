package com.valtenor.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * BCLocalNotification represents a Local Notification that is fired when beacons of its categories
 * are found in its site.
 *
 */
public class BCLocalNotification {
    /**
     * The only identity: equals and hashCode compare just this, and the manager keys both its
     * scheduled map and the posted system notification by it.
     */
    private int mID;
    private BCSite mFireInSite;
    /**
     * Null when scheduled is replaced by the moment of scheduling. Stored as epoch milliseconds.
     */
    private Date mFireAfter;
    /**
     * Kept as a raw list. The manager casts each element to BCCategory and matches on category
     * name.
     */
    private List mFireInCategories;
    private BCBeacon.BCProximity mFireInProximity;
    private String mAlertContentTitle;
    private String mAlertContentText;
    /**
     * Null makes the manager fall back to the application's own icon.
     */
    private Integer mAlertSmallIcon;
    /**
     * Null makes the manager use the user's current notification ringtone.
     */
    private Uri mAlertSound;
    /**
     * Needed for firing. The manager reads its component to build the back stack, and storage
     * keeps only that component's class name.
     */
    private Intent mContentIntent;
    private TimeZone mTimeZone;

    /**
     * Class constructor
     * @param id Unique id for Local Notification
     */
    public BCLocalNotification(int id) {
        mID = id;
        // UNKNOWN is the widest setting: the manager treats it as matching a beacon at any
        // proximity.
        mFireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Equal by id alone, so two notifications with different content but the same id are equal. An
     * exact class match keeps subclasses unequal.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCLocalNotification other = (BCLocalNotification) obj;
        if (this.mID != other.mID) {
            return false;
        }
        return true;
    }

    /**
     * This is the text that is passed to the alert body displayed to the user.
     * @return AlertContentText
     */
    public String getAlertContentText() {
        return mAlertContentText;
    }

    /**
     * This is the text passed to the alert title displayed to the user.
     * @return AlertContentTitle
     */
    public String getAlertContentTitle() {
        return mAlertContentTitle;
    }

    /**
     * This is resource for the icon displayed in the system notification bar.
     * @return AlertSmallIcon
     */
    public Integer getAlertSmallIcon() {
        return mAlertSmallIcon;
    }

    /**
     * This is the sound played when the Local Notification is fired.
     * @return AlertSound
     */
    public Uri getAlertSound() {
        return mAlertSound;
    }

    /**
     * This is an intent that is launched when the local notification is tapped by the user.
     * @return contentIntent
     */
    public Intent getContentIntent() {
        return mContentIntent;
    }

    /**
     * This is the Date after which the Local Notification should be fired. It is compared against
     * the system date on the device.
     * @return FireAfter
     */
    public Date getFireAfter() {
        return mFireAfter;
    }

    /**
     * This is a list of BCCategories which determines which Local Notifications to fire based on
     * which beacon categories are found.
     * @return FireInCategories
     */
    public List getFireInCategories() {
        return mFireInCategories;
    }

    /**
     * This is a specified BCBeaconProximity which determines what proximities are eligible for
     * firing a Local Notification.
     * @return FireInProximity
     */
    public BCBeacon.BCProximity getFireInProximity() {
        return mFireInProximity;
    }

    /**
     * This is the BCSite in which the Local Notification may be fired.
     * @return FireInSite
     */
    public BCSite getFireInSite() {
        return mFireInSite;
    }

    /**
     * This is a integer used to identify the Local Notification in system calls and callbacks.
     * @return Integer
     */
    public int getID() {
        return mID;
    }

    /**
     * This is the time zone of the Local Notification.
     * @return TimeZone
     */
    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * Depends only on mID, matching equals. For example, id 5 gives 31 * 1 + 5 = 36.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.mID;
        return result;
    }

    /**
     * This is the text that is passed to the alert body displayed to the user.
     * @param alertContentText This is the text that is passed to the alert body displayed to the user.
     */
    public void setAlertContentText(String alertContentText) {
        mAlertContentText = alertContentText;
    }

    /**
     * This is the text passed to the alert title displayed to the user.
     * @param alertContentTitle This is the text passed to the alert title displayed to the user.
     */
    public void setAlertContentTitle(String alertContentTitle) {
        mAlertContentTitle = alertContentTitle;
    }

    /**
     * This is resource for the icon displayed in the system notification bar.
     * @param alertSmallIcon This is resource for the icon displayed in the system notification bar.
     */
    public void setAlertSmallIcon(Integer alertSmallIcon) {
        mAlertSmallIcon = alertSmallIcon;
    }

    /**
     * This is the sound played when the Local Notification is fired.
     * @param alertSound This is the sound played when the Local Notification is fired.
     */
    public void setAlertSound(Uri alertSound) {
        mAlertSound = alertSound;
    }

    /**
     * This is an intent that is launched when the local notification is tapped by the user.
     * @param intent This is an intent that is launched when the local notification is tapped by the
     *               user.
     */
    public void setContentIntent(Intent intent) {
        mContentIntent = intent;
    }

    /**
     * This is the Date after which the Local Notification should be fired. It is compared against
     * the system date on the device.
     * @param fireAfter This is the Date after which the Local Notification should be fired. It is
     *                  compared against the system date on the device.
     */
    public void setFireAfter(Date fireAfter) {
        this.mFireAfter = fireAfter;
    }

    /**
     * This is a list of BCCategories which determines which Local Notifications to fire based on
     * which beacon categories are found.
     * @param fireInCategories This is a list of BCCategories which determines which Local
     *                         Notifications to fire based on which beacon categories are found.
     */
    public void setFireInCategories(List fireInCategories) {
        // The list is kept as given, so later changes to it change which beacons match.
        mFireInCategories = fireInCategories;
    }

    /**
     * This is a specified BCBeaconProximity which determines what proximities are eligible for
     * firing a Local Notification.
     * @param fireInProximity This is a specified BCBeaconProximity which determines what proximities
     *                        are eligible for firing a Local Notification.
     */
    public void setFireInProximity(BCBeacon.BCProximity fireInProximity) {
        mFireInProximity = fireInProximity;
    }

    /**
     * This is the BCSite in which the Local Notification may be fired.
     * @param fireInSite This is the BCSite in which the Local Notification may be fired.
     */
    public void setFireInSite(BCSite fireInSite) {
        mFireInSite = fireInSite;
    }

    /**
     * This is a integer used to identify the Local Notification in system calls and callbacks.
     * @param iD Unique id for Local Notification
     */
    public void setID(int iD) {
        // Set this before scheduling. The manager keys its map by the id read at scheduling time,
        // and equals and hashCode follow the new value.
        mID = iD;
    }

    /**
     * This is the time zone of the Local Notification.
     * @param timeZone This is the time zone of the Local Notification.
     */
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }
}

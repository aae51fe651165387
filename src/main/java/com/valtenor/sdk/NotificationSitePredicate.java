/*
 * Accepts a local notification when its target site matches the given site and its fire-after time
 * has been reached at the given date.
 */
package com.valtenor.sdk;

import java.util.Date;

final class NotificationSitePredicate implements BCPredicate {
    final BCSite site;
    final Date date;


    NotificationSitePredicate(BCSite site, Date date) {
        this.site = site;
        this.date = date;
    }

    public boolean matchesSiteAndDate(BCLocalNotification notification) {

        // && binds tighter than ||. A notification passes when it has no site, or its non-blank
        // site ID equals site's ID, or its non-blank name equals site's name.
        boolean liveSite = notification.getFireInSite() == null ||
                (!StringUtils.isBlank(notification.getFireInSite().getSiteID()) &&
                        notification.getFireInSite().getSiteID().equals(site.getSiteID()) ||
                        !StringUtils.isBlank(notification.getFireInSite().getName()) &&
                                notification.getFireInSite().getName().equals(site.getName()));

        // The check is inclusive: a fire-after equal to date passes, and a null fire-after always
        // passes.
        boolean time = (notification.getFireAfter() == null || notification.getFireAfter().getTime() <= date.getTime());

        return liveSite && time;
    }

    @Override
    public boolean apply(Object o) {
        BCLocalNotification notification = (BCLocalNotification) o;
        return matchesSiteAndDate(notification);
    }
}

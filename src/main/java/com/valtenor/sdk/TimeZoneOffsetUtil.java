/*
 * Returns the current offset of the default time zone in "Z" form, such as -0500. The UTC calendar
 * only supplies the instant, because the formatter uses its own default zone.
 */
package com.valtenor.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class TimeZoneOffsetUtil {
    static Locale LOCALE = Locale.getDefault();
    static TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static String getOffset() {
        Calendar now = Calendar.getInstance(UTC, LOCALE);
        SimpleDateFormat timeZoneFormatter = new SimpleDateFormat("Z", LOCALE);
        return timeZoneFormatter.format(now.getTime());
    }
}

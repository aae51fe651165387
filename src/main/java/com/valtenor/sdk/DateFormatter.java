package com.valtenor.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates for query parameters in the same UTC form as the JSON dates, e.g.
 * "2024-05-01T08:30:00Z".
 */
class DateFormatter {

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DateJsonAdapters.UTC_DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

/*
 * Renders Joda DateTime values as year-month-day plus 24-hour time with milliseconds, in the
 * DateTime's own zone.
 */
package com.pelneto.accesslog.common.util;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FormattingUtils {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String formatTime(DateTime time) {
        return DateTimeFormat.forPattern(DATE_TIME_FORMAT).print(time);
    }

    private FormattingUtils() {}
}

/*
 * Formats the current local time as year-month-day hours:minutes:seconds in 24-hour form, with
 * US-locale digits.
 */
package com.q1.sdk.analytics.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}

/*
 * Formats the current time for reports.
 */
package com.example.decode.shakereport.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The current date and time with the time zone, e.g. "2026-12-15 12:20:40 GMT+01:00".
     */
    public static String getCurrentTime() {
        // Locale.US keeps digits and zone text in English; a new formatter per call, since
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzzz", Locale.US).format(new Date());
    }
}

/*
 * Maps the two Settings display choices to SimpleDateFormat patterns and formats a timestamp in
 * the default time zone.
 */
package com.alvatix.timeuntil;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a time in the date and time formats the Settings values name by example.
 */
public class Dateformateditor {

    /**
     * dateformat "12/31/2015" (the default), "31/12/2015" or "2015/12/31"; timeformat "13:00"
     * (the default) or "1:00 PM". Date and time are joined with a space.
     */
    public static String formatDate(String dateformat, String timeformat, long millis, Context context) {
        String datePattern = "MM/dd/yyyy";
        // Any value other than the two alternatives, including null, keeps month first.
        if ("31/12/2015".equals(dateformat)) {
            datePattern = "dd/MM/yyyy";
        } else if ("2015/12/31".equals(dateformat)) {
            datePattern = "yyyy/MM/dd";
        }
        String timePattern = "1:00 PM".equals(timeformat) ? "h:mm a" : "HH:mm";
        // Locale.US keeps the digits and AM/PM marker fixed whatever the app language. For
        // example, 14:05 with "1:00 PM" prints "2:05 PM" as the time part.
        return new SimpleDateFormat(datePattern + " " + timePattern, Locale.US).format(new Date(millis));
    }
}

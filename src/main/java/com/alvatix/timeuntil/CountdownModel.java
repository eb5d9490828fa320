/*
 * Reads a countdown's chosen display units from AppPreferences and turns a time span into text in
 * those units. Countdown resolves the unit set by countdown id. CountdownFormatter.format walks
 * its unit table from largest to smallest: it counts years and months by stepping a calendar from
 * the span's start, and the rest by dividing what is left. Each non-zero count is appended as an
 * enlarged number with its label. The static helpers pass through to the widget services' year,
 * workday and month counts.
 */
package com.alvatix.timeuntil;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import net.grandcentrix.tray.AppPreferences;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * A countdown's per-countdown settings and the formatting of its time left.
 */
public class CountdownModel {

    /**
     * Settings of one countdown, keyed in AppPreferences with its id as a prefix.
     */
    public static class Countdown {
        private final int id;
        private final Context context;

        public Countdown(int id, Context context) {
            this.id = id;
            this.context = context;
        }

        /** A new mutable set of the unit names stored for this countdown (comma-separated). */
        public Set<String> getTimeUnits() {
            // The key is the id followed by "timeunits", e.g. "3timeunits"; a missing key yields
            // the five default units.
            String stored = new AppPreferences(context).getString(id + "timeunits", "YEAR,DAY,HOUR,MINUTE,SECOND");
            Set<String> units = new HashSet<>();
            for (String unit : stored.split(",")) {
                // Blank pieces are dropped and spaces trimmed, so "DAY, ,HOUR" gives {DAY, HOUR};
                // duplicates collapse in the set.
                if (!unit.trim().isEmpty()) {
                    units.add(unit.trim());
                }
            }
            return units;
        }
    }

    public static class CountdownFormatter {
        // YEAR and MONTH are counted in calendar steps, the others in fixed lengths. SECOND has no
        // string and is not shown.
        private static final String[] UNITS = {"YEAR", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE"};
        /**
         * Parallel to UNITS: index i of MILLIS, SINGULAR and PLURAL belongs to UNITS[i], and a
         * zero length marks a calendar unit.
         */
        private static final long[] MILLIS = {0, 0, 604800000L, 86400000L, 3600000L, 60000L};
        private static final int[] SINGULAR = {R.string.Year, R.string.Month, R.string.Week, R.string.Day, R.string.Hour, R.string.Minute};
        private static final int[] PLURAL = {R.string.Years, R.string.Months, R.string.Weeks, R.string.Days, R.string.Hours, R.string.Minutes};
        private final Context context;

        public CountdownFormatter(Context context) {
            this.context = context;
        }

        /**
         * The time between now and target (diff long) in the chosen units, largest first, with
         * the numbers enlarged; zero parts are left out. A set without any shown unit counts in
         * minutes.
         */
        public SpannableString format(long diff, long target, Set<String> units) {
            diff = Math.abs(diff);
            long now = System.currentTimeMillis();
            // Anchors the span on real calendar positions so month lengths come from actual dates.
            // A future target counts from target - diff up to target; a past one counts from
            // target forward by diff.
            long from = target >= now ? target - diff : target;
            long to = from + diff;
            Calendar cursor = Calendar.getInstance();
            cursor.setTimeInMillis(from);
            boolean noneChosen = true;
            for (String unit : UNITS) {
                // True only when the set holds none of the six table units, e.g. {"SECOND"}.
                noneChosen &= !units.contains(unit);
            }
            SpannableStringBuilder text = new SpannableStringBuilder();
            long left = diff;
            int smallest = UNITS.length - 1;
            for (int i = 0; i < UNITS.length; i++) {
                // Unchosen units are skipped, except that MINUTE is forced when noneChosen.
                if (!units.contains(UNITS[i]) && !(noneChosen && i == UNITS.length - 1)) {
                    continue;
                }
                long count;
                if (MILLIS[i] == 0) {
                    // Counting years first moves cursor, so months are then counted from the year
                    // boundary. left becomes what remains after all calendar steps so far; if
                    // neither YEAR nor MONTH is chosen, left stays the whole diff.
                    count = wholeSteps(cursor, i == 0 ? Calendar.YEAR : Calendar.MONTH, to);
                    left = to - cursor.getTimeInMillis();
                } else {
                    // Example with {DAY, HOUR} and diff 90000000: DAY gives 1 and left 3600000,
                    // then HOUR gives 1 and left 0. The text is 1 with the Day label, then 1 with
                    // the Hour label.
                    count = left / MILLIS[i];
                    left -= count * MILLIS[i];
                }
                if (count != 0) {
                    append(text, count, i);
                }
                // Set even for a zero count, so it ends as the last chosen unit in the table.
                smallest = i;
            }
            if (text.length() == 0) {
                // Nothing non-zero was shown. Under a minute gets a fixed phrase; otherwise the
                // smallest chosen unit is shown with zero, e.g. {YEAR} with two days left gives 0
                // and the Years label.
                if (diff < 60000) {
                    // As the Timer widget decides: the target's minute is the current one or not.
                    Calendar targetCal = Calendar.getInstance();
                    targetCal.setTimeInMillis(target);
                    // Only the minute-of-hour fields are compared, not the hour or the date.
                    boolean sameMinute = targetCal.get(Calendar.MINUTE) == Calendar.getInstance().get(Calendar.MINUTE);
                    return new SpannableString(context.getString(sameMinute ? R.string.Right_now : R.string.Lessthanaminute));
                }
                append(text, 0, smallest);
            }
            return new SpannableString(text);
        }

        private void append(SpannableStringBuilder text, long count, int unit) {
            // A space separates parts; the first part has none before it.
            if (text.length() > 0) {
                text.append(' ');
            }
            int start = text.length();
            text.append(String.valueOf(count));
            // Only the digits are doubled in size; the label after them keeps the normal size.
            text.setSpan(new RelativeSizeSpan(2f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Exactly 1 picks the singular label; 0 and larger counts pick the plural.
            text.append(' ').append(context.getString(count == 1 ? SINGULAR[unit] : PLURAL[unit]));
        }

        /** Whole steps of field from cursor up to to; cursor moves on by them. */
        private static long wholeSteps(Calendar cursor, int field, long to) {
            int steps = 0;
            while (true) {
                // Counting from the start each time keeps month ends (31 Jan + 2 months = 31 Mar).
                Calendar next = (Calendar) cursor.clone();
                next.add(field, steps + 1);
                // Stops at the first step count that would pass to; a step landing exactly on to
                // still counts.
                if (next.getTimeInMillis() > to) {
                    break;
                }
                steps++;
            }
            // Applied once at the end, so cursor lands on the last whole step and the next unit
            // counts the rest from there.
            cursor.add(field, steps);
            return steps;
        }

        /** {whole years between target and now, millis left after them}. */
        public static long[] splitYears(long target) {
            return new long[]{ImageUpdatewidgetservice.countYearsBetween(target), ImageUpdatewidgetservice.getMillisAfterYears(target)};
        }

        /** [0]: Monday to Friday days until target, or since it when it is past. */
        public static int[] countWorkdays(long target, long absDiff) {
            return new int[]{target > System.currentTimeMillis() ? ImageUpdatewidgetservice.countWorkdaysUntil(target)
                    : ImageUpdatewidgetservice.countWorkdaysSince(target)};
        }

        /** [0]: whole months between target and now. */
        public static int[] countMonths(long target, long absDiff) {
            return new int[]{Updatewidgetservice.monthsBetween(target)};
        }
    }
}

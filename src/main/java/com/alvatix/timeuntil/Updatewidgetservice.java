/*
 * Draws every home-screen countdown widget whose id arrives in the start intent, then reschedules
 * itself for the next whole minute. For each id it reads that widget's own preferences: the target
 * time, the unit, the title, the date text and the theme. It converts two legacy settings (a
 * "Seconds" unit and a bgcolor name) into their current form, applies the theme colors, and builds
 * either a year/day/hour/minute timer text or a single count in the chosen unit. The count decides
 * between a "Done" display and a "Since" or "Until" title. yearsBetween and millisAfterYears step
 * through time in the same way, so the Timer's years and its leftover agree. Instance fields carry
 * isPast, skipUnit and the cached alarm intent from one widget to the next.
 */
package com.alvatix.timeuntil;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Service that runs once every minute and updates the widgets' UI
 */
public class Updatewidgetservice extends Service {
    /**
     * Returning null makes the service start-only; it runs through onStartCommand alone.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        //do nothing
        return null;
    }

    /**
     * Shared scratch counter for both workday methods; each of them resets it to 0 before
     * counting.
     */
    int workdayCount;
    /**
     * When true, the next non-Timer widget drawn gets an empty unit label, and the flag is then
     * cleared.
     */
    boolean skipUnit = false;

    /**
     * Set only in the Timer branch, and cleared once a widget has used it.
     */
    boolean isPast = false;
    /**
     * Pieces of the Timer display; they are reset to empty for every Timer widget before being
     * rebuilt.
     */
    SpannableString yearText, dayText, hourText, minuteText, secondText, timerText;
    /**
     * Overwritten for each widget; remainingMillis is positive for a future target and negative
     * for a past one.
     */
    long unitCount, remainingMillis;
    RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.7f);

    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Runs before any getString call below, so every unit and title string is resolved after
        // LocaleEditor.applyLocale has acted on the base context.
        LocaleEditor.applyLocale(getBaseContext());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // The loop reads ids.length, so a start intent without this extra throws before any widget
        // is drawn.
        int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        //begin for each widget id
        for (int i = 0; i < ids.length; i++) {
            // A fresh RemoteViews for each widget, so no text or color set for the previous widget
            // carries over.
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);

            // Each widget has its own preference file, named "widget" followed by its id, for
            // example "widget42".
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("widget" + String.valueOf(ids[i]), 0);

            String tipoDeUnidad = prefs.getString("field", "Failed to recieve field");
            long futuro = prefs.getLong("futuro", -1);
            Calendar futuroCalendar2 = Calendar.getInstance();
            futuroCalendar2.setTimeInMillis(futuro);
            String titulo = prefs.getString("name", "");
            String fecha = prefs.getString("fecha", "Failed to recieve date");
            String bgcString = prefs.getString("bgcolor", "gone");
            Boolean showDate = prefs.getBoolean("mostrafecha", true);
            int themeID = prefs.getInt("themeid", 1);
            // -1 is the default for a missing target, so an unconfigured widget shows only the
            // failure text. Its click handler and the minute alarm are still set below.
            if (futuro == -1) {
                remoteViews.setTextViewText(R.id.update, getString(R.string.Failed_to_load_info));
            } else {

                //old "Seconds" widgets are migrated to the timer
                if (tipoDeUnidad.equals("Seconds")) {

                    // The migration is saved, so later runs go straight to the Timer branch.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("field", "Timer");
                    editor.apply();
                    tipoDeUnidad = "Timer";
                }

                /*******FIND BASE TIME DIFFERENCE+VARIABLE DECLARATIONS***/
                remainingMillis = futuro - System.currentTimeMillis();
                /*****START FIND OUT THEME****/
                if (!bgcString.equals("gone")) {
                    // Legacy color names map to theme ids 2, 3 and 1; any other name keeps the
                    // stored themeid. Either way bgcolor is then set to "gone", so this conversion
                    // runs only once.
                    if (bgcString.equals("Clear Theme")) {
                        themeID = 2;
                    } else if (bgcString.equals("Dark Theme")) {
                        themeID = 3;
                    } else if (bgcString.equals("Material Theme")) {
                        themeID = 1;
                    }

                    prefs.edit().putString("bgcolor", "gone").apply();
                    prefs.edit().putInt("themeid", themeID).apply();

                }
                /*******END FIND OUT THEME***/


                //switch-case dependent on theme
                switch (themeID) {
                    // There is no break here, so an unknown theme id logs and then runs the case 1
                    // styling.
                    default:
                        Log.d("defaulted", "whoops");
                        //unknown themes fall through to theme 1
                    case 1:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg1);
                        remoteViews.setTextColor(R.id.titulo, Color.BLACK);
                        remoteViews.setTextColor(R.id.update, 0xFF5E5E5E);
                        remoteViews.setTextColor(R.id.unit, Color.GRAY);
                        break;
                    case 2:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg2);
                        remoteViews.setTextColor(R.id.titulo, 0xFFDADADA);
                        remoteViews.setTextColor(R.id.unit, Color.WHITE);
                        remoteViews.setTextColor(R.id.update, Color.WHITE);
                        break;
                    case 3:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg3);
                        remoteViews.setTextColor(R.id.titulo, 0xFFDADADA);
                        remoteViews.setTextColor(R.id.unit, Color.WHITE);
                        remoteViews.setTextColor(R.id.update, Color.WHITE);
                        break;
                    case 4:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg4);
                        remoteViews.setTextColor(R.id.titulo, 0xFFDADADA);
                        remoteViews.setTextColor(R.id.unit, Color.WHITE);
                        remoteViews.setTextColor(R.id.update, Color.WHITE);
                        break;
                    case 5:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg5);
                        remoteViews.setTextColor(R.id.titulo, 0xFFDADADA);
                        remoteViews.setTextColor(R.id.unit, Color.WHITE);
                        remoteViews.setTextColor(R.id.update, Color.WHITE);
                        break;
                    case 6:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg6);
                        remoteViews.setTextColor(R.id.titulo, 0xFFDADADA);
                        remoteViews.setTextColor(R.id.unit, Color.WHITE);
                        remoteViews.setTextColor(R.id.update, Color.WHITE);
                        break;
                    case 7:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg7);
                        remoteViews.setTextColor(R.id.titulo, 0xFFDADADA);
                        remoteViews.setTextColor(R.id.unit, Color.WHITE);
                        remoteViews.setTextColor(R.id.update, Color.WHITE);
                        break;
                    case 8:
                        remoteViews.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg8);
                        remoteViews.setTextColor(R.id.titulo, 0xFFDADADA);
                        remoteViews.setTextColor(R.id.unit, Color.WHITE);
                        remoteViews.setTextColor(R.id.update, Color.WHITE);
                        break;
                }


                /*************CURRENT UNIT SYSTEM/TIMER*****/
                String currentUnitCountString;
                String unit;
                boolean isDone = false;
                // Timer breaks the gap into whole years, then days, hours and minutes of the
                // remainder. Example: a leftover of 90,061,000 ms gives 1 day, leaving 3,661,000
                // ms, which gives 1 hour, leaving 61,000 ms, which gives 1 minute.
                if (tipoDeUnidad.equals("Timer")) {
                    long years = yearsBetween(futuro);
                    long leftOver = millisAfterYears(futuro);
                    long days = leftOver / 1000 / 60 / 60 / 24;
                    long leftOver2 = leftOver - (days * 1000 * 60 * 60 * 24);
                    long hours = leftOver2 / 1000 / 60 / 60;
                    long leftOver4 = leftOver2 - hours * 1000 * 60 * 60;
                    long minutes = leftOver4 / 1000 / 60;


                    // The helpers return magnitudes without direction, so isPast is what records a
                    // target that has already passed; it later selects the "Since" title.
                    if (remainingMillis < 0) {
                        isPast = true;
                        years = Math.abs(years);
                        days = Math.abs(days);
                        hours = Math.abs(hours);
                        minutes = Math.abs(minutes);
                    } else {
                        isPast = false;
                    }

                    // All pieces are cleared first, so a part left out below cannot keep the
                    // previous widget's text.
                    timerText = SpannableString.valueOf("");
                    yearText = SpannableString.valueOf("");
                    dayText = SpannableString.valueOf("");
                    hourText = SpannableString.valueOf("");
                    minuteText = SpannableString.valueOf("");
                    secondText = SpannableString.valueOf("");
                    // A zero part is left out entirely. The span shrinks the single character
                    // right after the digits to 60%. Example: years 12 puts the span on index 2 to
                    // 3.
                    if (years != 0) {
                        yearText = SpannableString.valueOf(years + getString(R.string.Y_Year) + " ");
                        yearText.setSpan(new RelativeSizeSpan(0.6f), String.valueOf(years).length(), String.valueOf(years).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (days != 0) {
                        dayText = SpannableString.valueOf(days + getString(R.string.D_Day) + " ");
                        dayText.setSpan(new RelativeSizeSpan(0.6f), String.valueOf(days).length(), String.valueOf(days).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (hours != 0) {
                        hourText = SpannableString.valueOf(hours + getString(R.string.H_Hour) + " ");
                        hourText.setSpan(new RelativeSizeSpan(0.6f), String.valueOf(hours).length(), String.valueOf(hours).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Between 10 and 60 seconds on either side of the target this shows the "less
                    // than a minute" text. Within 5 seconds it shows "right now" and counts as
                    // done. A gap of 5 to 10 seconds falls to the minute count below.
                    if (remainingMillis < 60000 && remainingMillis > 10000 || remainingMillis > -60000 && remainingMillis < -10000) {

                        minuteText = SpannableString.valueOf(getString(R.string.Less_than_1M_From_Minute));
                        // The span sits at the fixed index 11 to 12 of the localized string,
                        // whatever that string contains.
                        minuteText.setSpan(new RelativeSizeSpan(0.6f), 11, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        isDone = false;
                    } else if (remainingMillis > -5000 && remainingMillis < 5000) {
                        minuteText = SpannableString.valueOf(getString(R.string.Right_now));

                        isDone = true;

                    } else {

                        minuteText = SpannableString.valueOf(minutes + getString(R.string.M_Minute) + " ");
                        minuteText.setSpan(new RelativeSizeSpan(0.6f), String.valueOf(minutes).length(), String.valueOf(minutes).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        isDone = false;
                    }

                    // secondText is not part of the joined text.
                    timerText = SpannableString.valueOf(TextUtils.concat(yearText, dayText, hourText, minuteText));
                    // The empty count can never equal "0", so for a Timer widget being done
                    // depends only on isDone.
                    currentUnitCountString = "";
                    unit = "";
                } else {


                    if (tipoDeUnidad.equals("Minutes")) {
                        // Integer division truncates toward zero: 59,000 ms gives 0, and -90,000
                        // ms gives -1.
                        unitCount = remainingMillis / 1000 / 60;
                        unit = getString(R.string.Minutes);
                        if (unitCount != 0) {
                            currentUnitCountString = String.valueOf(unitCount);
                        } else {
                            Calendar now = Calendar.getInstance();
                            // A zero count shows "0" (Done) when the target's minute matches the
                            // current minute, and "<1" otherwise. Example: a target at 12:00:30
                            // seen at 11:59:50 gives "<1", while the same target seen at 12:00:10
                            // gives "0".
                            currentUnitCountString = futuroCalendar2.get(Calendar.MINUTE) == now.get(Calendar.MINUTE) ? "0" : "<1";
                        }

                    } else if (tipoDeUnidad.equals("Hours")) {
                        unitCount = remainingMillis / 1000 / 60 / 60;
                        unit = getString(R.string.Hours);
                        if (unitCount != 0) {
                            currentUnitCountString = String.valueOf(unitCount);
                        } else {
                            Calendar now = Calendar.getInstance();
                            currentUnitCountString = futuroCalendar2.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY) ? "0" : "<1";
                        }

                    } else if (tipoDeUnidad.equals("Days")) {
                        unitCount = remainingMillis / 1000 / 60 / 60 / 24;
                        unit = getString(R.string.Days);
                        if (unitCount != 0) {
                            currentUnitCountString = String.valueOf(unitCount);
                        } else {
                            Calendar now = Calendar.getInstance();
                            currentUnitCountString = futuroCalendar2.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "0" : "<1";
                        }

                    } else if (tipoDeUnidad.equals("Workdays")) {
                        unit = getString(R.string.Workdays);
                        if (remainingMillis < 0) {
                            // countWorkdaysSince counts upward, so the result is negated here to
                            // mark the target as past.
                            unitCount = -countWorkdaysSince(futuro);
                        } else {
                            unitCount = countWorkdaysUntil(futuro);
                        }
                        // A future target that no weekday step reaches is less than one, not done.
                        currentUnitCountString = unitCount == 0 && remainingMillis > 0 && futuroCalendar2.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? "<1" : String.valueOf(unitCount);

                    } else if (tipoDeUnidad.equals("Weeks")) {
                        // A week is taken as exactly 7 days of milliseconds, truncated like the
                        // other units.
                        unitCount = remainingMillis / 1000 / 60 / 60 / 24 / 7;
                        unit = getString(R.string.Weeks);
                        if (unitCount != 0) {
                            currentUnitCountString = String.valueOf(unitCount);
                        } else {
                            Calendar now = Calendar.getInstance();
                            currentUnitCountString = futuroCalendar2.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "0" : "<1";
                        }

                    } else if (tipoDeUnidad.equals("Months")) {
                        unit = getString(R.string.Months);
                        if (remainingMillis < 0) {
                            // monthsBetween returns a magnitude, so the sign for a past target is
                            // restored here.
                            unitCount = -monthsBetween(futuro);
                        } else {
                            unitCount = monthsBetween(futuro);
                        }
                        if (unitCount != 0) {
                            currentUnitCountString = String.valueOf(unitCount);
                        } else {
                            Calendar now = Calendar.getInstance();
                            currentUnitCountString = futuroCalendar2.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "0" : "<1";
                        }


                    } else if (tipoDeUnidad.equals("Years")) {
                        unit = getString(R.string.Years);


                        // yearsBetween returns a magnitude, so a Years count never starts with a
                        // minus sign.
                        unitCount = yearsBetween(futuro);

                        if (unitCount != 0) {
                            currentUnitCountString = String.valueOf(unitCount);
                        } else {
                            Calendar now = Calendar.getInstance();
                            currentUnitCountString = futuroCalendar2.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "0" : "<1";
                        }

                    } else {
                        // An unrecognized unit shows this text with no unit label.
                        currentUnitCountString = "error:nofield";
                        unit = "";
                    }

                }

                // A count of exactly "0" in any non-Timer unit replaces the number with "Done" and
                // clears the unit.
                if (currentUnitCountString.equals("0")) {
                    remoteViews.setTextViewText(R.id.update, getString(R.string.Done));
                    remoteViews.setTextViewText(R.id.unit, "");
                    isDone = true; //no need for additional formatting
                } else {
                    if (!tipoDeUnidad.equals("Timer")) {
                        remoteViews.setTextViewText(R.id.update, currentUnitCountString);
                        // When skipUnit was set, the unit label is blanked and the text size is
                        // left as it was.
                        if (skipUnit) {
                            remoteViews.setTextViewText(R.id.unit, "");
                            skipUnit = false;
                        } else {
                            remoteViews.setTextViewText(R.id.unit, " " + unit);
                            // Non-Timer counts use text size 34, while the longer Timer text below
                            // uses 33.
                            remoteViews.setFloat(R.id.update, "setTextSize", 34);
                        }
                    } else {
                        remoteViews.setTextViewText(R.id.unit, "");
                        remoteViews.setFloat(R.id.update, "setTextSize", 33);
                        remoteViews.setTextViewText(R.id.update, timerText);

                    }

                }
                // A widget that is not done gets a "Since" title for a past target and an "Until"
                // title for a future one.
                if (!isDone) { //checks if it's done
                    // A leading minus marks a past target in the count units, and isPast marks one
                    // for the Timer.
                    if (currentUnitCountString.startsWith("-") || isPast) {
                        if (!tipoDeUnidad.equals("Timer")) {
                            // The minus is removed because the "Since" title already shows the
                            // direction; for example "-3" is shown as "3".
                            remoteViews.setTextViewText(R.id.update, currentUnitCountString.replace("-", ""));
                        } else {
                            // Clearing the flag here keeps a past Timer widget from making the
                            // next widget read as past.
                            isPast = false;

                        }

                        // An empty name gives "Since" plus the date. Otherwise the name is shown,
                        // followed by " - " and the date when showDate is set.
                        if (titulo.equals("")) {
                            remoteViews.setTextViewText(R.id.titulo, getString(R.string.Since) + " " + fecha);
                        } else {
                            if (showDate) {
                                remoteViews.setTextViewText(R.id.titulo, getString(R.string.Since) + " " + titulo + " - " + fecha);
                            } else if (!showDate) {
                                remoteViews.setTextViewText(R.id.titulo, getString(R.string.Since) + " " + titulo);
                            }
                        }

                    } else {
                        if (titulo.equals("")) {
                            remoteViews.setTextViewText(R.id.titulo, getString(R.string.Until) + " " + fecha);
                        } else {
                            if (showDate) {
                                remoteViews.setTextViewText(R.id.titulo, getString(R.string.Until) + " " + titulo + " - " + fecha);
                            } else if (!showDate) {
                                remoteViews.setTextViewText(R.id.titulo, getString(R.string.Until) + " " + titulo);
                            }
                        }
                    }

                } else { //is done
                    // A finished widget shows the name and/or the date with no "Since" or "Until"
                    // in front.
                    isPast = false;
                    if (titulo.equals("")) {
                        remoteViews.setTextViewText(R.id.titulo, "" + fecha);
                    } else {
                        if (showDate) {
                            remoteViews.setTextViewText(R.id.titulo, titulo + " - " + fecha);
                        } else if (!showDate) {
                            remoteViews.setTextViewText(R.id.titulo, "" + titulo);
                        }
                    }
                }


                //*****ENCOMPASSING BRACKET FOR WIDGET ERROR CHECK*****//
            }
            // Tapping the widget opens ImageEditingwidget with this widget's id and the full id
            // list.
            Intent intent1 = new Intent(getApplicationContext(), ImageEditingwidget.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent1.putExtra("com.alvatix.timeuntil.editwidgetid", ids[i]);
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // Using the widget id as request code gives each widget its own pending intent, so
            // FLAG_UPDATE_CURRENT cannot overwrite another widget's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), ids[i], intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widgetclickreciever, pendingIntent);


            //*****WIDGET UPDATE*****//
            widgetManager.updateAppWidget(ids[i], remoteViews);

            //begin function that updates app ever minute
            AlarmManager am = (AlarmManager) (this.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
            // The update intent carries every id, so a single alarm redraws all the widgets.
            Intent updateIntent = new Intent(getApplicationContext(), Updatewidgetservice.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // The pending intent is built only on this instance's first loop pass, with request
            // code 0. Later passes reuse it, so each pass sets the same single alarm again.
            if (updatePendingIntent == null) {
                updatePendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                        updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // Rounds up to the next whole minute; for example 12:34:20.5 becomes 12:35:00.000.
            final Calendar TIME = Calendar.getInstance();
            TIME.set(Calendar.SECOND, 0);
            TIME.set(Calendar.MILLISECOND, 0);
            TIME.add(Calendar.MINUTE, 1);


            // setExact from API 19 keeps the redraw on the minute boundary, since set() may be
            // delayed from that level on.
            if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.RTC, TIME.getTimeInMillis(), updatePendingIntent);
            } else {
                am.set(AlarmManager.RTC, TIME.getTimeInMillis(), updatePendingIntent);
            }

            //end function that updates app ever minute
        }
        //end for each widget id
        //stop the service once completed updating all widgets
        stopSelf();
        // Redelivery hands the same intent, with all ids, back to the service if its process dies
        // before the start completes.
        return android.app.Service.START_REDELIVER_INTENT;
    }

    /**
     * Steps forward from now in 24-hour jumps and counts each Monday-to-Friday landing still
     * before the target. Example: from Friday 09:00 to Tuesday 10:00 it lands on Saturday, Sunday,
     * Monday 09:00 (counted) and Tuesday 09:00 (counted); Wednesday ends the loop, so the result
     * is 2. Because the step is fixed milliseconds, a daylight-saving change shifts the landing
     * hour.
     */
    private int countWorkdaysUntil(long futuro) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(futuro);
        workdayCount = 0;
        while (start.getTimeInMillis() < end.getTimeInMillis()) {
            //add weekday
            start.add(Calendar.MILLISECOND, 86400000);
            if ((start.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                    ) && start.getTimeInMillis() < end.getTimeInMillis()) {
                workdayCount++;
            }
        }
        return workdayCount;
    }

    /**
     * Mirrors countWorkdaysUntil, stepping backward from now to a past target. It returns a
     * non-negative count, which the caller negates.
     */
    private int countWorkdaysSince(long futuro) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(futuro);
        workdayCount = 0;
        while (start.getTimeInMillis() > end.getTimeInMillis()) {
            //add weekday
            start.add(Calendar.MILLISECOND, -86400000);
            if ((start.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY ||
                    start.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                    ) && start.getTimeInMillis() > end.getTimeInMillis()) {
                workdayCount++;
            }
        }
        return workdayCount;
    }

    /**
     * The earlier time becomes from and the later becomes beforeCalendar, so the result is never
     * negative. Each step adds 366 days when from is on or before day 60 of a leap year, or when a
     * 365-day step would land on or after Feb 29 of a leap year. Otherwise it adds 365. The loop
     * counts one step past the later time, hence years - 1. Example: 2 years and 10 days apart
     * gives 2.
     */
    private long yearsBetween(long futuro) {      //counts whole years between now and the given time
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(futuro);
        Calendar current = Calendar.getInstance();
        Calendar afterCalendar = Calendar.getInstance();
        afterCalendar.setTimeInMillis(from.getTimeInMillis());
        Calendar beforeCalendar = Calendar.getInstance();
        long years = 0;

        // Swaps the two times when the target is in the future, so the loop always walks from the
        // earlier time to the later one.
        if (from.getTimeInMillis() > beforeCalendar.getTimeInMillis()) {
            beforeCalendar.setTimeInMillis(from.getTimeInMillis());
            from.setTimeInMillis(System.currentTimeMillis());
            afterCalendar.setTimeInMillis(System.currentTimeMillis());
        }

        // Uses <=, so two equal times still take one step and return 1 - 1 = 0.
        while (from.getTimeInMillis() <= beforeCalendar.getTimeInMillis()) {
            afterCalendar.add(Calendar.DAY_OF_YEAR, 365);
            // Day 60 of a leap year is February 29, because January has 31 days and 31 + 29 = 60.
            if ((from.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 && from.get(Calendar.DAY_OF_YEAR) <= 60)
                    || (afterCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 && afterCalendar.get(Calendar.DAY_OF_YEAR) >= 60)) {
                current.setTimeInMillis(from.getTimeInMillis());


                from.add(Calendar.DAY_OF_YEAR, 366);
                afterCalendar.setTimeInMillis(from.getTimeInMillis());
            } else {
                current.setTimeInMillis(from.getTimeInMillis());
                from.add(Calendar.DAY_OF_YEAR, 365);
                afterCalendar.setTimeInMillis(from.getTimeInMillis());
            }
            years++;
        }
        return (years - 1);
    }

    /**
     * Runs the same stepping loop as yearsBetween and returns the later time minus the start of
     * the last step, which is the part beyond the whole years. Example: 2 years and 10 days apart,
     * the third step starts at earlier + 2 years, so 10 days of milliseconds are returned. The two
     * loops must stay identical or the Timer's years and days will disagree.
     */
    private long millisAfterYears(long futuro) {
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(futuro);
        Calendar current = Calendar.getInstance();
        Calendar afterCalendar = Calendar.getInstance();
        afterCalendar.setTimeInMillis(from.getTimeInMillis());
        Calendar beforeCalendar = Calendar.getInstance();

        // Same swap as in yearsBetween, so beforeCalendar always holds the later time.
        if (from.getTimeInMillis() > beforeCalendar.getTimeInMillis()) {
            beforeCalendar.setTimeInMillis(from.getTimeInMillis());
            from.setTimeInMillis(System.currentTimeMillis());
            afterCalendar.setTimeInMillis(System.currentTimeMillis());
        }

        while (from.getTimeInMillis() <= beforeCalendar.getTimeInMillis()) {
            afterCalendar.add(Calendar.DAY_OF_YEAR, 365);
            if ((from.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 && from.get(Calendar.DAY_OF_YEAR) <= 60)
                    || (afterCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 && afterCalendar.get(Calendar.DAY_OF_YEAR) >= 60)) {
                current.setTimeInMillis(from.getTimeInMillis());


                from.add(Calendar.DAY_OF_YEAR, 366);
                afterCalendar.setTimeInMillis(from.getTimeInMillis());
            } else {
                current.setTimeInMillis(from.getTimeInMillis());
                from.add(Calendar.DAY_OF_YEAR, 365);
                afterCalendar.setTimeInMillis(from.getTimeInMillis());
            }

        }
        //current is now set as the most recent year before the location
        return beforeCalendar.getTimeInMillis() - current.getTimeInMillis(); //returns the millisecond difference between the current year and the most recent completed year

    }

    /**
     * One calendar holds now and the other holds the target, whichever is later. The month
     * difference is then reduced by one when the later date's day of the month, or its clock time
     * on the same day, has not yet reached the earlier one's. Example: from Jan 31 to Mar 15 gives
     * 2 - 1 = 1. From Jan 15 10:00 to Mar 15 09:00, 600 minutes against 540 also gives 1.
     */
    public static int monthsBetween(long futuro) {
        Calendar laterCal = Calendar.getInstance();
        Calendar earlierCal = Calendar.getInstance();
        // When the target equals or precedes now, it becomes earlierCal and laterCal stays at now.
        if (System.currentTimeMillis() < futuro) { //simplify the problem
            laterCal.setTimeInMillis(futuro);
        } else {
            earlierCal.setTimeInMillis(futuro);
        }
        int diff = laterCal.get(Calendar.YEAR) * 12 + laterCal.get(Calendar.MONTH) - (earlierCal.get(Calendar.YEAR) * 12 + earlierCal.get(Calendar.MONTH));
        long hh1 = laterCal.get(Calendar.HOUR_OF_DAY);
        long mm1 = laterCal.get(Calendar.MINUTE);
        long hh2 = earlierCal.get(Calendar.HOUR_OF_DAY);
        long mm2 = earlierCal.get(Calendar.MINUTE);
        long hr = hh1 * 60 + mm1;
        long mn = hh2 * 60 + mm2;
        if (earlierCal.get(Calendar.DAY_OF_MONTH) > laterCal.get(Calendar.DAY_OF_MONTH)) {
            diff--;
        } else {
            if (earlierCal.get(Calendar.DAY_OF_MONTH) == laterCal.get(Calendar.DAY_OF_MONTH)) {
                if (mn > hr) diff--;
            }
        }
        // The absolute value drops direction; callers restore the sign themselves.
        return Math.abs(diff);
    }

    /**
     * Cached alarm intent for the minute redraw. It stays null until the first widget in
     * onStartCommand creates it.
     */
    private PendingIntent updatePendingIntent = null;
}

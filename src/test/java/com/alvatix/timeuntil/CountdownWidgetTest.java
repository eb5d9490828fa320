/*
 * Robolectric tests of the countdown widget. The helpers write a widget's settings into its
 * widget<id> SharedPreferences file, start Updatewidgetservice by hand, and poll the main looper
 * with waitFor until a condition holds. The tests follow the editor from the tap on the widget to
 * the next WidgetUpdater broadcast. They check what Updatewidgetservice and WidgetUpdater draw for
 * future, past, missing and near targets, then test the workday and month counting helpers
 * directly.
 */
package com.alvatix.timeuntil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

/**
 * The countdown widget's jobs: the edit screen with its date picker, Updatewidgetservice and the
 * WidgetUpdater broadcast of MyWidgetProvider, then the time rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownWidgetTest {
    /**
     * Units in milliseconds. Offsets built from them often add an extra hour or 30 s so whole-unit
     * counts do not drop while the test runs.
     */
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    SharedPreferences prefs(int id) {
        return app.getSharedPreferences("widget" + id, Context.MODE_PRIVATE);
    }

    /** Stores a widget's settings; a null offset leaves the target out. */
    void store(int id, String field, String name, Long offset, boolean showDate) {
        // fecha is set to "D" + id, so a title check can tell which widget's stored text was
        // drawn.
        SharedPreferences.Editor e = prefs(id).edit().putString("field", field).putString("name", name)
                .putString("fecha", "D" + id).putBoolean("mostrafecha", showDate);
        // The offset is added to the current time, so the stored target is absolute. Leaving it
        // out makes the widget show "Failed to load info", as the tests below check.
        if (offset != null) e.putLong("futuro", System.currentTimeMillis() + offset);
        e.commit();
    }

    String shown(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    void runUpdateService(int... ids) {
        Intent i = new Intent(app, Updatewidgetservice.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // Robolectric does not run the service on its own, so create and startCommand are called
        // directly.
        Robolectric.buildService(Updatewidgetservice.class, i).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 100 rounds of 100 ms looper time plus 20 ms real sleep, then asserts, so a
        // condition that is never met fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the placed widget and opens the edit screen that the tap starts. */
    ImageEditingwidget tapToEdit(int id) {
        widgets.getViewFor(id).findViewById(R.id.widgetclickreciever).performClick();
        // The intent the click started is taken from the queue and used to build the editor, so
        // the editor gets the widget id the tap put in.
        return Robolectric.buildActivity(ImageEditingwidget.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void editorAppliesTitleUnitThemeAndDateUntilNextUpdaterRun() throws Exception {
        // A placed widget, drawn once by WidgetUpdater (the provider's broadcast), is tapped.
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        // mostrafecha is true, so the drawn title ends in " - D" + id.
        store(id, "Days", "Old", DAY + HOUR, true);
        waitFor(() -> shown(id, R.id.titulo).equals("Until Old - D" + id));
        // An older version stored the theme by name: the editor shows it as theme 3 (page 2).
        prefs(id).edit().putString("bgcolor", "Dark Theme").commit();
        ImageEditingwidget a = tapToEdit(id);
        // Pages are numbered from 0, so page 2 holds theme 3.
        assertEquals(2, a.viewPager.getCurrentItem());
        EditText title = a.findViewById(R.id.titelwidgetedit);
        Spinner unit = a.findViewById(R.id.spinnereditingwidget);
        assertEquals("Old", title.getText().toString());
        assertEquals("Days", unit.getSelectedItem());
        // No donation stored: ads and the donation check run; without billing nothing is marked.
        waitFor(() -> (Boolean) ReflectionHelpers.getField(a.licenseChecker, "answered"));
        assertFalse(a.donated);
        assertFalse(app.getSharedPreferences("opfer", 0).contains("ofrenda"));

        // A long press on the date opens the picker at the stored date; OK stores the new one.
        TextView date = a.findViewById(R.id.textViewfechawidgetedit);
        assertTrue(date.performLongClick());
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker receives the widget id as a string extra.
        assertEquals(String.valueOf(id), pick.getStringExtra("com.alvatix.timeuntil.widget.countdownid"));
        ModifydateWidget m = Robolectric.buildActivity(ModifydateWidget.class, pick).setup().get();
        DatePicker dp = m.findViewById(R.id.datepickerwidget);
        TimePicker tp = m.findViewById(R.id.timepickerwidget);
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(prefs(id).getLong("futuro", 0));
        // The picker opens at the stored target's day and hour, compared in local time through
        // Calendar.
        assertEquals(old.get(Calendar.DAY_OF_MONTH), dp.getDayOfMonth());
        assertEquals(old.get(Calendar.HOUR_OF_DAY), (int) tp.getCurrentHour());
        dp.updateDate(2031, Calendar.MARCH, 4);
        tp.setCurrentHour(9);
        tp.setCurrentMinute(30);
        m.findViewById(R.id.okdatewidget).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // GregorianCalendar uses the default time zone, so the stored target must equal the picked
        // day at 09:30 local time.
        assertEquals(new GregorianCalendar(2031, Calendar.MARCH, 4, 9, 30).getTimeInMillis(), prefs(id).getLong("futuro", 0));
        // The result is delivered to the editor by hand; after that its date text shows the new
        // target in MM/dd/yyyy HH:mm form.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("03/04/2031 09:30\n (Tap and hold to edit)", date.getText().toString());

        title.setText("Trip");
        // Spinner position 1 is stored as "Hours" and page 2 as themeid 3, as the asserts below
        // show.
        unit.setSelection(1);
        a.viewPager.setCurrentItem(2);
        // Apply sends the update only when more than 1 s of the minute remains.
        while (60000 - System.currentTimeMillis() % 60000 < 1500) Thread.sleep(100);
        a.findViewById(R.id.applychangeswidget).performClick();

        assertEquals("Hours", prefs(id).getString("field", ""));
        assertEquals(3, prefs(id).getInt("themeid", 0));
        // Apply starts Updatewidgetservice for this widget alone, closes the editor and sends the
        // user to the home screen.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Updatewidgetservice.class.getName(), service.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // WidgetUpdater's next run (its minute alarm or the provider's broadcast) draws the edit.
        app.sendBroadcast(new Intent(app, WidgetUpdater.class));
        waitFor(() -> shown(id, R.id.titulo).equals("Until Trip - 03/04/2031 09:30"));
        assertEquals(" Hours", shown(id, R.id.unit));

        // The stored donation flag skips ads and the check.
        app.getSharedPreferences("opfer", 0).edit().putString("ofrenda", "dieheiligeOpfergabe").commit();
        ImageEditingwidget b = tapToEdit(id);
        assertTrue(b.donated);
        assertEquals(null, b.licenseChecker);
    }

    @Test
    public void updateServiceDrawsFuturePastAndMissingTargets() {
        // These are plain AppWidgetProvider hosts, so no provider broadcast runs and only the
        // service draws them.
        int[] ids = widgets.createWidgets(AppWidgetProvider.class, R.layout.widget_layout, 4);
        store(ids[0], "Days", "Trip", 3 * DAY + HOUR, true);
        // A target two days and one hour in the past shows the elapsed days, 2, and switches the
        // title to Since.
        store(ids[1], "Days", "Party", -(2 * DAY + HOUR), true);
        store(ids[2], "Days", "None", null, true);
        // Counts workdays up to one second past midnight tonight.
        store(ids[3], "Workdays", "Soon", tomorrow(), true);
        runUpdateService(ids);

        assertEquals("3", shown(ids[0], R.id.update));
        assertEquals(" Days", shown(ids[0], R.id.unit));
        assertEquals("Until Trip - D" + ids[0], shown(ids[0], R.id.titulo));
        assertEquals("2", shown(ids[1], R.id.update));
        assertEquals("Since Party - D" + ids[1], shown(ids[1], R.id.titulo));
        assertEquals("Failed to load info", shown(ids[2], R.id.update));
        // Tomorrow is reached before any weekday step: less than one workday, not done.
        assertEquals("<1", shown(ids[3], R.id.update));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next update alarm falls exactly on a minute boundary.
        assertEquals(0, shadowOf(am).getNextScheduledAlarm().triggerAtTime % 60000);

        // A tap on the widget opens its editor with its id.
        widgets.getViewFor(ids[1]).findViewById(R.id.widgetclickreciever).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageEditingwidget.class.getName(), edit.getComponent().getClassName());
        // The editor receives the widget id as an int extra under this key.
        assertEquals(ids[1], edit.getIntExtra("com.alvatix.timeuntil.editwidgetid", 0));
    }

    @Test
    public void widgetUpdaterCopiesPrefsToTrayAndDraws() throws Exception {
        // createWidgets calls MyWidgetProvider.onUpdate, whose broadcast runs once the looper idles.
        int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 4);
        // Timer unit with mostrafecha false: the title is only "Until Exam", and 1 day 2 h 3 min
        // 30 s shows as "1D 2H 3M " with the seconds dropped.
        store(ids[0], "Timer", "Exam", DAY + 2 * HOUR + 3 * MIN + 30000, false);
        // An empty name drops both the name and the " - " separator from the title. 15 days back
        // counted in Weeks reads 2.
        store(ids[1], "Weeks", "", -(15 * DAY), true);
        store(ids[3], "Workdays", "Soon", tomorrow(), true);
        // ids[2] has no stored settings, so it shows the failure text; the other conditions wait
        // until both drawn titles are set.
        waitFor(() -> shown(ids[2], R.id.update).equals("Failed to load info") && !shown(ids[1], R.id.titulo).isEmpty()
                && !shown(ids[3], R.id.titulo).isEmpty());

        assertEquals("1D 2H 3M ", shown(ids[0], R.id.update));
        assertEquals("Until Exam", shown(ids[0], R.id.titulo));
        assertEquals("2", shown(ids[1], R.id.update));
        assertEquals("Since D" + ids[1], shown(ids[1], R.id.titulo));
        assertEquals("<1", shown(ids[3], R.id.update));
        AppPreferences tray = new AppPreferences(app);
        // WidgetUpdater copies each setting into the tray store under "widget" + id + the
        // setting's name.
        assertEquals(prefs(ids[0]).getLong("futuro", 0), tray.getLong("widget" + ids[0] + "futuro", -1));
        assertEquals("Exam", tray.getString("widget" + ids[0] + "name", ""));
        assertFalse(tray.getBoolean("widget" + ids[0] + "mostrafecha", true));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's intent targets WidgetUpdater.
        assertEquals(WidgetUpdater.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void timerTextUnitsAndRightNowWindow() {
        int[] ids = widgets.createWidgets(AppWidgetProvider.class, R.layout.widget_layout, 7);
        Calendar years = Calendar.getInstance();
        years.add(Calendar.YEAR, 2);
        years.add(Calendar.DAY_OF_YEAR, 40);
        // Two years and 40 days ahead by the calendar, so the Timer text starts with "2Y ".
        store(ids[0], "Timer", "A", years.getTimeInMillis() - System.currentTimeMillis(), true);
        store(ids[1], "Timer", "B", 5 * DAY + 4 * HOUR + 3 * MIN + 30000, true);
        store(ids[2], "Timer", "C", -(4 * HOUR + 3 * MIN + 30000), true);
        // 30 s either way shows "Less than 1M", and the title keeps Until or Since.
        store(ids[3], "Timer", "D", 30000L, true);
        store(ids[4], "Timer", "E", -30000L, true);
        store(ids[5], "Timer", "F", 2000L, true);
        // Since Jan 15 of a year before a leap year: anniversaries stay on Jan 15.
        LocalDateTime now = LocalDateTime.now(), t = now.minusHours(2);
        // Starts two years back and steps down until the following year is a leap year, so the
        // anniversaries of from stay on Jan 15 across February.
        int y = t.getYear() - 2;
        while (!Year.isLeap(y + 1)) y--;
        // Jan 15 at the hour and minute of two hours ago, so the expected years and days come from
        // java.time on the same dates.
        LocalDateTime from = LocalDateTime.of(y, 1, 15, t.getHour(), t.getMinute());
        // whole counts full years and days counts the rest after adding them. Example: Jan 15 to
        // Mar 20 of a later non-leap year leaves 16 + 28 + 20 = 64 days.
        long whole = ChronoUnit.YEARS.between(from, now), days = ChronoUnit.DAYS.between(from.plusYears(whole), now);
        store(ids[6], "Timer", "G", from.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis(), true);
        runUpdateService(ids);

        assertTrue(shown(ids[0], R.id.update).startsWith("2Y "));
        assertEquals("5D 4H 3M ", shown(ids[1], R.id.update));
        assertEquals("Until B - D" + ids[1], shown(ids[1], R.id.titulo));
        assertEquals("4H 3M ", shown(ids[2], R.id.update));
        assertEquals("Since C - D" + ids[2], shown(ids[2], R.id.titulo));
        assertEquals("Less than 1M", shown(ids[3], R.id.update));
        assertEquals("Until D - D" + ids[3], shown(ids[3], R.id.titulo));
        assertEquals("Since E - D" + ids[4], shown(ids[4], R.id.titulo));
        // Within 5 s it is "right now" and done: the title loses Since/Until.
        assertEquals("Right now", shown(ids[5], R.id.update));
        assertEquals("F - D" + ids[5], shown(ids[5], R.id.titulo));
        // The day part is left out of the text when it is 0.
        assertTrue(shown(ids[6], R.id.update).startsWith(whole + "Y " + (days != 0 ? days + "D " : "")));
    }

    @Test
    public void workdayAndMonthCounts() {
        long now = System.currentTimeMillis();
        // Seven 24 h steps pass each weekday once; today itself never counts.
        assertEquals(5, ImageUpdatewidgetservice.countWorkdaysUntil(now + 7 * DAY + HOUR));
        // Neither a target one hour from now nor one in the past gives a workday from this method.
        assertEquals(0, ImageUpdatewidgetservice.countWorkdaysUntil(now + HOUR));
        assertEquals(0, ImageUpdatewidgetservice.countWorkdaysUntil(now - DAY));
        // CountdownFormatter counts two weeks ahead or back as 10, reported in the first element
        // of its result array.
        assertEquals(10, CountdownModel.CountdownFormatter.countWorkdays(now + 14 * DAY + HOUR, 0)[0]);
        assertEquals(10, CountdownModel.CountdownFormatter.countWorkdays(now - 14 * DAY - HOUR, 0)[0]);

        // shift(3, 3) is three months and three days ahead, so three full months are counted.
        assertEquals(3, Updatewidgetservice.monthsBetween(shift(3, 3)));
        // An unfinished last month does not count.
        assertEquals(2, Updatewidgetservice.monthsBetween(shift(3, -1)));
        // The formatter counts three months and three days back as 3 as well, so it measures past
        // targets too.
        assertEquals(3, CountdownModel.CountdownFormatter.countMonths(shift(-3, -3), 0)[0]);
    }

    /** The offset from now to one second past midnight tonight. */
    static long tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        return c.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Returns an absolute time moved from now by the months and then the days; negative values
     * move it back, as in shift(-3, -3).
     */
    static long shift(int months, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }
}

/*
 * Runs the image widget's update paths from their starting points and reads the drawn views back
 * from ShadowAppWidgetManager. Countdown rows go straight into countdowns.db through store, and
 * image files are written into app storage. Widgets placed with ImageWidgetProvider are drawn by
 * ImageWidgetUpdater, which its broadcast starts, while widgets placed with the plain
 * AppWidgetProvider are drawn only when ImageUpdatewidgetservice is started with their ids.
 * configure sets a widget up on ImageWidgetConfiguration as a user would, and settings land both
 * in the tray AppPreferences and in SharedPreferences named "imagewidget" plus the widget id.
 * Drawing happens on other threads, so until polls a condition while idling the main looper. The
 * later tests call the static helpers directly.
 */
package com.alvatix.timeuntil;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvatix.timeuntil.CountdownModel.CountdownFormatter;
import com.squareup.picasso.Picasso;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** The image widget's jobs from their starts, on countdown rows and an image file made here. */
@RunWith(RobolectricTestRunner.class)
public class ImageWidgetTest {
    /**
     * Milliseconds in one day and in one hour.
     */
    static final long DAY = 86400000L, HOUR = 3600000L;
    final Application app = RuntimeEnvironment.getApplication();
    final AppPreferences tray = new AppPreferences(app);
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Taken once when the test instance is made, and row times are offsets from it.
     */
    final long now = System.currentTimeMillis();

    /** Opens the store once (it makes the table), then inserts rows given as id, name, time, text. */
    SQLiteDatabase store(Object... rows) {
        // Opening and closing WidgetDataStore creates the table before the file is opened
        // directly. The caller must close the returned database.
        WidgetDataStore s = new WidgetDataStore(app);
        s.open();
        s.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("countdowns.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < rows.length; i += 4) {
            ContentValues v = new ContentValues();
            // Rows come in flat groups of four (Integer, String, long-valued time, String), and
            // the time is stored as its decimal string.
            v.put("id", (Integer) rows[i]);
            v.put("name", (String) rows[i + 1]);
            v.put("time", String.valueOf(rows[i + 2]));
            v.put("text", (String) rows[i + 3]);
            db.insert("countdowns", null, v);
        }
        return db;
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Gives up after 5 s of wall time, and each round advances the looper 100 ms and sleeps 20
        // ms so worker threads can finish.
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    Bitmap bitmap(int widget, int view) {
        ImageView v = widgets.getViewFor(widget).findViewById(view);
        // Returns null when the view holds no drawable or a non-bitmap drawable, which tests use
        // to tell whether a draw has happened.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    String text(int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** Taps the widget and returns the activity intent it starts. */
    Intent tap(int widget) {
        // The click fires the intent set on the widget's root layout, and the started activity is
        // then taken from the queue.
        widgets.getViewFor(widget).findViewById(R.id.widgetlayoutrelativelayout).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Sets a widget up on the configuration screen its tap opens, then Save. */
    void configure(int widget, int countdown, String unit, boolean upcoming) {
        Intent start = new Intent(app, ImageWidgetConfiguration.class).putExtra("com.alvatix.timeuntil.editimagewidgetid", widget);
        ImageWidgetConfiguration screen = Robolectric.buildActivity(ImageWidgetConfiguration.class, start).setup().get();
        ((Spinner) screen.findViewById(R.id.imagewidgetcountdown)).setSelection(countdown);
        Spinner units = screen.findViewById(R.id.imagewidgetfield);
        // The unit is chosen by its label's position in the spinner's adapter.
        units.setSelection(((ArrayAdapter<String>) units.getAdapter()).getPosition(unit));
        ((CheckBox) screen.findViewById(R.id.imagewidgetshowupcoming)).setChecked(upcoming);
        screen.findViewById(R.id.imagewidgetsave).performClick();
    }

    static Set<String> units(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    static long loaderThreads() {
        // Counts live threads named Picasso-Dispatcher, so an unchanged count shows that no new
        // loader was made.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /** Picasso.with keeps the first context it is given, and each test has a new Application. */
    @Before
    public void newPicassoSingleton() throws Exception {
        // Clears Picasso's private static singleton through reflection, so the next Picasso.with
        // binds to this test's Application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @Test
    public void updaterLoadsImagesThroughOneLoaderTickAfterTick() throws Exception {
        store(1, "Trip", now + DAY, "d1").close();
        ImageJobsTest.write(app.getFileStreamPath("1"), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
        int w = widgets.createWidget(ImageWidgetProvider.class, R.layout.image_widget_layout);
        until(() -> bitmap(w, R.id.bgimage) != null);
        long loaders = loaderThreads();
        for (int tick = 0; tick < 3; tick++) {
            ((ImageView) widgets.getViewFor(w).findViewById(R.id.bgimage)).setImageDrawable(null);
            app.sendBroadcast(new Intent(app, ImageWidgetUpdater.class));
            until(() -> bitmap(w, R.id.bgimage) != null);
        }
        assertEquals(loaders, loaderThreads());
    }

    @Test
    public void updaterRedrawsOnceAllCountdownsAreDeleted() throws Exception {
        SQLiteDatabase db = store(1, "Trip", now + DAY, "d1");
        int w = widgets.createWidget(ImageWidgetProvider.class, R.layout.image_widget_layout);
        until(() -> bitmap(w, R.id.imageWidgetImageView) != null);
        // The main app deletes the last countdown: the next tick draws the 'no countdowns' view.
        db.delete("countdowns", null, null);
        db.close();
        ((ImageView) widgets.getViewFor(w).findViewById(R.id.imageWidgetImageView)).setImageDrawable(null);
        app.sendBroadcast(new Intent(app, ImageWidgetUpdater.class));
        until(() -> bitmap(w, R.id.imageWidgetImageView) != null);
        // With no rows left, the update text is empty, while the stored imageid still names the
        // deleted countdown.
        assertEquals("", text(w, R.id.update));
        assertEquals("1", tray.getString("imagewidget" + w + "imageid", null));
    }

    @Test
    public void serviceCountsRolledForwardRepeatAsUntil() throws Exception {
        store(1, "Gym", now - 2 * DAY, "d1").close();
        // Image "1" repeats every 7 days, so a countdown 2 days past rolls forward to 5 days
        // ahead.
        app.getSharedPreferences("1repeat", 0).edit().putLong("repeatMillis", 7 * DAY).commit();
        int w = widgets.createWidget(AppWidgetProvider.class, R.layout.image_widget_layout);
        configure(w, 0, "Workdays", false);
        Intent start = new Intent(app, ImageUpdatewidgetservice.class).putExtra(EXTRA_APPWIDGET_IDS, new int[]{w});
        Robolectric.buildService(ImageUpdatewidgetservice.class, start).create().startCommand(0, 1);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now - 2 * DAY);
        next.add(Calendar.DATE, 7);
        int workdays = ImageUpdatewidgetservice.countWorkdaysUntil(next.getTimeInMillis());
        // The text must start with the workday count followed by a space, and the header must read
        // as until, not since.
        until(() -> text(w, R.id.txt3).startsWith(workdays + " "));
        assertTrue(workdays > 0);
        assertEquals(app.getString(R.string.T_I_M_E_U_N_T_I_L), text(w, R.id.timesinceoruntil));
    }

    @Test
    public void updaterDrawsWidgetsRollsRepeatsAndSkipsDeleted() throws Exception {
        long past = now - 3 * DAY;
        SQLiteDatabase db = store(1, "Trip", now + 2 * DAY, "d1", 2, "Birthday", past, "d2");
        ImageJobsTest.write(app.getFileStreamPath("1"), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
        // Countdown 2 repeats every week according to the tray preferences.
        tray.put("2repeatAmount", 1);
        tray.put("2repeatUnit", "weeks");
        // One provider update, so one ImageWidgetUpdater run; c comes first, so once b is drawn c
        // was passed over.
        int[] placed = widgets.createWidgets(ImageWidgetProvider.class, R.layout.image_widget_layout, 3);
        int c = placed[0], a = placed[1], b = placed[2];
        // Marked deleted in the tray, c is never drawn, as the null check below confirms.
        tray.put("imagewidget" + c + "deleted", true);
        // Both follow the upcoming countdown with its image until b is set to the past one.
        until(() -> bitmap(a, R.id.bgimage) != null && bitmap(b, R.id.bgimage) != null);
        // Index 1 is the past Birthday row, which has no image file, so b's background is cleared.
        configure(b, 1, "Timer", false);
        until(() -> bitmap(b, R.id.bgimage) == null);
        assertNotNull(bitmap(a, R.id.bgimage));
        assertNotNull(bitmap(a, R.id.imageWidgetImageView));
        assertNotNull(bitmap(b, R.id.imageWidgetImageView));
        assertNull(bitmap(c, R.id.imageWidgetImageView));
        for (int w : new int[]{a, b}) {
            Intent tap = tap(w);
            assertEquals(ImageWidgetConfiguration.class.getName(), tap.getComponent().getClassName());
            assertEquals(w, tap.getIntExtra("com.alvatix.timeuntil.editimagewidgetid", -1));
            // Each tap carries every widget id from the same update, in placement order.
            assertArrayEquals(new int[]{c, a, b}, tap.getIntArrayExtra(EXTRA_APPWIDGET_IDS));
        }
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(past);
        next.add(Calendar.WEEK_OF_YEAR, 1);
        // The thread writes the time, then the text.
        String text = Dateformateditor.formatDate("12/31/2015", "13:00", next.getTimeInMillis(), app);
        until(() -> text.equals(DatabaseUtils.stringForQuery(db, "SELECT text FROM countdowns WHERE id = 2", null)));
        assertEquals(next.getTimeInMillis(), DatabaseUtils.longForQuery(db, "SELECT time FROM countdowns WHERE id = 2", null));
    }

    @Test
    public void serviceWritesTextsInEachWidgetsUnit() throws Exception {
        // An empty store, which still creates the table.
        store().close();
        // Placed so that only the service draws them (Save's ImageWidgetUpdater run passes them by).
        int a = widgets.createWidget(AppWidgetProvider.class, R.layout.image_widget_layout);
        int b = widgets.createWidget(AppWidgetProvider.class, R.layout.image_widget_layout);
        shadowOf(getMainLooper()).idle();
        Intent start = new Intent(app, ImageUpdatewidgetservice.class).putExtra(EXTRA_APPWIDGET_IDS, new int[]{a, b});
        int before = Calendar.getInstance().get(Calendar.MINUTE);
        Robolectric.buildService(ImageUpdatewidgetservice.class, start).create().startCommand(0, 1);
        int minute = app.getSharedPreferences("lastUpdate", 0).getInt("minute", -1);
        // The service stores the current minute, and either reading passes in case a minute
        // boundary falls during the start.
        assertTrue(minute == before || minute == Calendar.getInstance().get(Calendar.MINUTE));
        assertEquals(app.getString(R.string.No_Countdowns), text(a, R.id.txt1));
        assertEquals(app.getString(R.string.Create_one_or_more), text(b, R.id.txt2));
        assertEquals(app.getString(R.string.In_the_main_app), text(b, R.id.txt3));
        assertEquals(Timer.class.getName(), tap(a).getComponent().getClassName());

        // The extra 30 s keeps the whole units at 2 days and 72 hours despite time passing during
        // the test. Row 2 has an empty name, so its text takes the first line.
        store(1, "Trip", now + 2 * DAY + 30000, "d1", 2, "", now + 3 * DAY + 30000, "d2").close();
        configure(a, 0, "Days", true);
        configure(b, 1, "Hours", false);
        Robolectric.buildService(ImageUpdatewidgetservice.class, start).create().startCommand(0, 1);
        // Widget a follows the upcoming countdown in days, and b follows row 2 in hours: 3 days is
        // 72 hours.
        until(() -> text(a, R.id.txt3).equals("2 Days\n") && text(b, R.id.txt3).equals("72 Hours\n"));
        assertEquals("d2", text(b, R.id.txt1));
        // A bullet fills the second line when the countdown's text has moved up to the first line.
        assertEquals("\u25CF", text(b, R.id.txt2));
        assertEquals("Trip", text(a, R.id.txt1));
        assertEquals("d1", text(a, R.id.txt2));
        assertEquals(app.getString(R.string.T_I_M_E_U_N_T_I_L), text(a, R.id.timesinceoruntil));
        assertEquals(ImageWidgetConfiguration.class.getName(), tap(b).getComponent().getClassName());
    }

    @Test
    public void watcherStartsUpdateOnlyWhenMinuteIsStale() throws Exception {
        // Waits out second 59 so the minute cannot change between reading it here and the
        // watcher's check.
        while (Calendar.getInstance().get(Calendar.SECOND) == 59) {
            Thread.sleep(100);
        }
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        Intent start = new Intent(app, ServiceAliveWatcher.class).putExtra(EXTRA_APPWIDGET_IDS, new int[]{4, 5});
        SharedPreferences last = app.getSharedPreferences("lastUpdate", 0);
        // A minute other than the current one (59 wraps to 0) counts as stale, so the watcher
        // starts the update service with the same ids.
        last.edit().putInt("minute", (minute + 1) % 60).commit();
        Robolectric.buildService(ServiceAliveWatcher.class, start).create().startCommand(0, 1);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(ImageUpdatewidgetservice.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[]{4, 5}, update.getIntArrayExtra(EXTRA_APPWIDGET_IDS));

        last.edit().putInt("minute", minute).commit();
        Robolectric.buildService(ServiceAliveWatcher.class, start).create().startCommand(0, 1);
        // With the minute current, no service is started, but an alarm is scheduled to run the
        // watcher again.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(ServiceAliveWatcher.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void configurationSaveStoresSettingsForBothDrawers() {
        store(1, "Trip", now + DAY, "d1", 2, "Birthday", now + 2 * DAY, "d2").close();
        // Back on the cropper stores a crop for widget 7 and countdown "1".
        ImageJobsTest.cropper("1", "7").onBackPressed();
        SharedPreferences widget = app.getSharedPreferences("imagewidget7", 0);
        assertTrue(widget.contains("cropdatax"));
        Intent start = new Intent(app, ImageWidgetConfiguration.class).putExtra("com.alvatix.timeuntil.editimagewidgetid", 7);
        ImageWidgetConfiguration screen = Robolectric.buildActivity(ImageWidgetConfiguration.class, start).setup().get();
        Spinner countdowns = screen.findViewById(R.id.imagewidgetcountdown);
        Spinner units = screen.findViewById(R.id.imagewidgetfield);
        assertEquals(0, countdowns.getSelectedItemPosition());
        // A new screen selects the first countdown and the "Timer" unit.
        assertEquals("Timer", units.getSelectedItem());
        countdowns.setSelection(1);
        // Position 3 is the "Weeks" unit, as the stored field below shows.
        units.setSelection(3);
        ((CheckBox) screen.findViewById(R.id.imagewidgetshowupcoming)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.imagewidgettransparentbg)).setChecked(true);
        screen.findViewById(R.id.imagewidgetsave).performClick();
        assertEquals("2", tray.getString("imagewidget7imageid", null));
        assertFalse(tray.getBoolean("imagewidget7showupcoming", true));
        assertTrue(tray.getBoolean("imagewidget7transparentbg", false));
        assertEquals("2", widget.getString("imageid", null));
        assertEquals("Weeks", widget.getString("field", null));
        assertFalse(widget.getBoolean("showupcoming", true));
        assertTrue(widget.getBoolean("transparentbg", false));
        // Another countdown: the crop made for the old one is cleared.
        assertFalse(widget.contains("cropdatax"));
        // Save's first broadcast goes to ImageWidgetUpdater.
        assertEquals(ImageWidgetUpdater.class.getName(), shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cropAndDarknessReachBothDrawersRunAfterRun() throws Exception {
        store(1, "Trip", now + 2 * DAY, "d1").close();
        ImageJobsTest.write(app.getFileStreamPath("1"), ImageJobsTest.edge(600, 400), Bitmap.CompressFormat.PNG);
        Selectimage darken = Robolectric.buildActivity(Selectimage.class,
                new Intent(app, Selectimage.class).putExtra("com.example.timeuntil.imageid", "1")).setup().get();
        ((SeekBar) darken.findViewById(R.id.seekBar1)).setProgress(50);
        // Darkness 50 is saved for image "1" through the go-back button.
        darken.findViewById(R.id.gobackfromselection).performClick();
        // u is drawn by ImageWidgetUpdater (its provider's broadcast), s by the update service alone.
        int u = widgets.createWidget(ImageWidgetProvider.class, R.layout.image_widget_layout);
        int s = widgets.createWidget(AppWidgetProvider.class, R.layout.image_widget_layout);
        Intent service = new Intent(app, ImageUpdatewidgetservice.class).putExtra(EXTRA_APPWIDGET_IDS, new int[]{s});
        Robolectric.buildService(ImageUpdatewidgetservice.class, service).create().startCommand(0, 1);
        until(() -> bitmap(u, R.id.bgimage) != null && bitmap(s, R.id.bgimage) != null);
        // Before any crop, the full 600-wide image is drawn.
        assertEquals(600, bitmap(s, R.id.bgimage).getWidth());
        ImageJobsTest.cropper("1", String.valueOf(u)).onBackPressed();
        ImageJobsTest.cropper("1", String.valueOf(s)).onBackPressed();

        for (int run = 0; run < 4; run++) {
            // Runs 0 and 1 go through the updater for u, and runs 2 and 3 through the service for
            // s, showing the crop and darkness hold on repeated runs.
            int w = run < 2 ? u : s;
            ((ImageView) widgets.getViewFor(w).findViewById(R.id.bgimage)).setImageDrawable(null);
            if (w == u) {
                app.sendBroadcast(new Intent(app, ImageWidgetUpdater.class));
            } else {
                Robolectric.buildService(ImageUpdatewidgetservice.class, service).create().startCommand(0, 1);
            }
            until(() -> bitmap(w, R.id.bgimage) != null);
            Bitmap drawn = bitmap(w, R.id.bgimage);
            // Every run draws the 400×400 crop.
            assertEquals("run " + run, "400x400", drawn.getWidth() + "x" + drawn.getHeight());
            // The scrim is drawn through a colour filter (Robolectric's canvas records it).
            assertTrue("run " + run, shadowOf(drawn).getDescription().contains("PorterDuffColorFilter"));
        }
    }

    @Test
    public void upcomingAndSelectedIndex() {
        String[] times = {String.valueOf(now - DAY), String.valueOf(now + 3 * DAY), String.valueOf(now + DAY)};
        // The nearest future time wins: now + DAY at index 2 comes before now + 3 DAY at index 1.
        assertEquals(2, ImageWidgetConfiguration.getUpcomingIndex(times));
        // With no future time, the result is 1, the later of the two past times.
        assertEquals(1, ImageWidgetConfiguration.getUpcomingIndex(new String[]{String.valueOf(now - 3 * DAY), times[0]}));
        String[] ids = {"4", "9", "6"};
        assertEquals(1, ImageWidgetConfiguration.getSelectedIndex(ids, times, app, "9"));
        // The id "5" is not in the list, so the result falls back to 2, the upcoming index.
        assertEquals(2, ImageWidgetConfiguration.getSelectedIndex(ids, times, app, "5"));
    }

    @Test
    public void formatterShowsChosenUnits() {
        CountdownFormatter f = new CountdownFormatter(app);
        // 2 days, 3 hours, 4 minutes and 30 seconds, and the 30 seconds do not appear in the text.
        long d = 2 * DAY + 3 * HOUR + 4 * 60000 + 30000;
        SpannableString text = f.format(d, now + d, units("DAY", "HOUR", "MINUTE"));
        assertEquals("2 Days 3 Hours 4 Minutes", text.toString());
        // The first character carries one RelativeSizeSpan.
        assertEquals(1, text.getSpans(0, 1, RelativeSizeSpan.class).length);
        assertEquals("2 Days 3 Hours 4 Minutes", f.format(d, now - d, units("DAY", "HOUR", "MINUTE")).toString());
        // With hours as the only unit, 2 × 24 + 3 = 51 hours.
        assertEquals("51 Hours", f.format(d, now + d, units("HOUR")).toString());
        // 8 days and 90 s give 1 week, 1 day and 1 minute. The zero hours are left out, and
        // singular names are used for counts of 1.
        assertEquals("1 Week 1 Day 1 Minute", f.format(8 * DAY + 90000, now + 8 * DAY + 90000, units("WEEK", "DAY", "HOUR", "MINUTE")).toString());
        Calendar target = Calendar.getInstance();
        target.add(Calendar.YEAR, 1);
        target.add(Calendar.MONTH, 2);
        target.add(Calendar.MINUTE, 5);
        // The target is built with Calendar arithmetic, so month lengths decide the years and
        // months, and the 5 extra minutes are not shown in those units.
        long y = target.getTimeInMillis() - System.currentTimeMillis();
        assertEquals("1 Year 2 Months", f.format(y, target.getTimeInMillis(), units("YEAR", "MONTH")).toString());
        // A zero span gives the Right_now text.
        assertEquals(app.getString(R.string.Right_now), f.format(0, System.currentTimeMillis(), units("DAY")).toString());
    }

    @Test
    public void dateFormats() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2015, Calendar.DECEMBER, 31, 13, 5);
        long t = c.getTimeInMillis();
        // The order of the parts and the 12- or 24-hour form follow the two sample strings, while
        // the values come from t.
        assertEquals("12/31/2015 13:05", Dateformateditor.formatDate("12/31/2015", "13:00", t, app));
        assertEquals("31/12/2015 1:05 PM", Dateformateditor.formatDate("31/12/2015", "1:00 PM", t, app));
        assertEquals("2015/12/31 13:05", Dateformateditor.formatDate("2015/12/31", "13:00", t, app));
    }

    @Test
    public void transformationCrops() {
        Bitmap source = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        source.setPixel(10, 20, Color.BLUE);
        // The crop is {x, y, width, height}, so the result is 30×40, pixel (10, 20) becomes (0,
        // 0), and the source is recycled.
        Bitmap out = new ScrimBlurTransformation(0, 0, new int[]{10, 20, 30, 40}, "w", app).transform(source);
        assertEquals(30, out.getWidth());
        assertEquals(40, out.getHeight());
        assertEquals(Color.BLUE, out.getPixel(0, 0));
        assertTrue(source.isRecycled());
        // A crop reaching past the picture is clamped to it; no crop keeps the picture.
        out = new ScrimBlurTransformation(0, 0, new int[]{90, 70, 50, 50}, "w", app).transform(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
        // The crop is clamped to the picture: 100 − 90 = 10 wide and 80 − 70 = 10 high.
        assertEquals(10, out.getWidth());
        assertEquals(10, out.getHeight());
        source = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // A null crop returns the same bitmap instance.
        assertSame(source, new ScrimBlurTransformation(0, 0, null, "w", app).transform(source));
        String key = new ScrimBlurTransformation(0, 0, new int[]{1, 2, 3, 4}, "w", app).key();
        // The key changes with the crop and with the first float argument, so differently set
        // transformations get different keys.
        assertNotEquals(key, new ScrimBlurTransformation(0, 0, new int[]{1, 2, 3, 5}, "w", app).key());
        assertNotEquals(key, new ScrimBlurTransformation(0.5f, 0, new int[]{1, 2, 3, 4}, "w", app).key());
    }
}

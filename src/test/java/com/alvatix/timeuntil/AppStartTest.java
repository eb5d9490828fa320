/*
 * Robolectric test that drives the app from launch to two live widgets and prints what each one
 * shows. It checks the launcher screen and places a countdown widget with stored settings. It then
 * seeds the countdown database through WidgetDataStore's schema and places an image widget.
 * waitForText runs the main looper in steps so providers, services and their worker threads can
 * finish, and texts flattens a view tree into the strings the checks search.
 */
package com.alvatix.timeuntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

/**
 * The app's start as its host runs it: the Application boots through libwbi, Timer launches, and
 * one widget of each kind is placed. Prints what each screen shows (README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Depth-first walk: each TextView adds its text and " | ", and then its children are visited
     * in order. A widget showing "3" and then " Days" therefore yields "3 |  Days | ".
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void appBootsAndTimerResumes() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainAppHandler);
        ActivityController<Timer> timer = Robolectric.buildActivity(Timer.class).setup();
        assertTrue(timer.get().getWindow().getDecorView().isShown());
        String screen = texts(timer.get().getWindow().getDecorView());
        System.out.println("Timer shows: " + screen);
        assertTrue(screen.contains(app.getString(R.string.app_name)));

        // One countdown widget, its target three days ahead, as its edit screen stores it.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int countdownWidget = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        // Three days and one hour ahead, so the whole-day count still reads 3 while the test runs.
        long target = System.currentTimeMillis() + 3 * 86400000L + 3600000L;
        app.getSharedPreferences("widget" + countdownWidget, Context.MODE_PRIVATE).edit()
                .putLong("futuro", target).putString("field", "Days").putString("name", "Holiday")
                .putString("fecha", Dateformateditor.formatDate("12/31/2015", "13:00", target, app)).commit();
        // "Holiday" appears only once a widget update has drawn the stored settings.
        String shown = waitForText(widgets, countdownWidget, "Holiday");
        System.out.println("Countdown widget shows: " + shown);
        assertTrue(shown.contains("3 | ") && shown.contains("Until Holiday"));

        // One image widget over two countdowns of the store.
        WidgetDataStore store = new WidgetDataStore(app);
        // Opening once creates the database file and its table through the helper; the test then
        // writes rows with plain SQLite at the same path.
        store.open();
        store.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("countdowns.db").getPath(), null, 0);
        // Exam lies one day after Concert, and the final check looks for Concert.
        insert(db, 1, "Exam", target + 86400000L);
        insert(db, 2, "Concert", target);
        db.close();
        int imageWidget = widgets.createWidget(ImageWidgetProvider.class, R.layout.image_widget_layout);
        ImageView drawn = null;
        // Repeats up to 100 times, each time a full waitForText round, until the widget's image
        // view holds a drawable.
        for (int i = 0; i < 100 && (drawn == null || drawn.getDrawable() == null); i++) {
            waitForText(widgets, imageWidget, "");
            drawn = widgets.getViewFor(imageWidget).findViewById(R.id.imageWidgetImageView);
        }
        System.out.println("Image widget draws its texts into a bitmap: " + drawn.getDrawable());
        assertTrue(drawn.getDrawable() != null);
        // The watchdog starts the service that writes the same countdown as texts.
        Intent watch = new Intent(app, ServiceAliveWatcher.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{imageWidget});
        Robolectric.buildService(ServiceAliveWatcher.class, watch).create().startCommand(0, 1);
        // The service the watcher started is taken from the app's started-service queue and run by
        // hand, because Robolectric does not run started services on its own.
        Robolectric.buildService(ImageUpdatewidgetservice.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shown = waitForText(widgets, imageWidget, "Concert");
        System.out.println("Image widget shows: " + shown);
        assertTrue(shown.contains("Concert") && shown.contains(app.getString(R.string.T_I_M_E_U_N_T_I_L)));
    }

    static void insert(SQLiteDatabase db, int id, String name, long time) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("name", name);
        row.put("time", String.valueOf(time));
        row.put("text", Dateformateditor.formatDate("12/31/2015", "13:00", time, RuntimeEnvironment.getApplication()));
        db.insert("countdowns", null, row);
    }

    /** Runs the main looper (services, broadcasts, their worker threads) until the widget shows text. */
    static String waitForText(ShadowAppWidgetManager widgets, int widgetId, String text) {
        String shown = "";
        // The i == 0 condition forces one round even for an empty search text. Otherwise the loop
        // stops after 100 rounds or as soon as the text appears.
        for (int i = 0; i == 0 || i < 100 && !shown.contains(text); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives worker threads time to run between looper rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shown = texts(widgets.getViewFor(widgetId));
        }
        return shown;
    }
}

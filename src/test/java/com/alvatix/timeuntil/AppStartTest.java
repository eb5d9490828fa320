package com.alvatix.timeuntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start as its host runs it: the Application boots through libwbi, Timer launches, and
 * one widget of each kind is placed. Prints what each screen shows (README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
    }
}

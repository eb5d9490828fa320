/*
 * Robolectric tests that start the Settings activity and check four things: its toolbar and four
 * preference rows appear with the list below the toolbar, Back starts Timer and finishes Settings,
 * the toolbar's navigation button does the same, and a chosen language takes effect when Settings
 * is started again. Each test builds a fresh activity through start(). assertWentToTimer reads the
 * intent that was recorded as started. The language test changes the JVM's default Locale, so it
 * puts the device locale back when it ends.
 */
package com.alvatix.timeuntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Settings screen: its preferences, Back and the toolbar's up arrow; LocaleEditor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Settings start() {
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent()).setup().get();
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs whatever was queued on it during setup, so the screen is settled before a test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Settings went away and Timer was started in its place. */
    private static void assertWentToTimer(Settings settings) {
        // getNextStartedActivity takes the oldest recorded start intent off the shadow
        // application, so null means nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Timer.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsShowsItsFourPreferencesUnderTheToolbar() {
        Settings settings = start();
        Toolbar toolbar = settings.findViewById(R.id.ma2_toolbar);
        assertTrue(toolbar.isShown());
        assertNotNull(toolbar.getNavigationIcon());
        RecyclerView list = settings.findViewById(R.id.settings_container)
                .findViewById(androidx.preference.R.id.recycler_view);
        String screen = AppStartTest.texts(list);
        System.out.println("Settings shows: " + screen);
        for (int title : new int[] {R.string.settings_dateformat, R.string.settings_timeformat,
                R.string.settings_blurredornot, R.string.settings_language}) {
            // Passing the screen text as the message shows what was actually on screen when a
            // title is missing.
            assertTrue(screen, screen.contains(settings.getString(title)));
        }
        assertTrue(screen, screen.contains("12/31/2015") && screen.contains("13:00"));
        int[] at = new int[2];
        toolbar.getLocationInWindow(at);
        // getLocationInWindow fills x then y, so at[1] is the top edge; a toolbar at y=0 with
        // height 56 gives 56, and the list must then start at y>=56, meaning the toolbar does not
        // cover it.
        int toolbarBottom = at[1] + toolbar.getHeight();
        list.getLocationInWindow(at);
        assertTrue(at[1] >= toolbarBottom);
    }

    @Test
    public void backStartsTimerAndFinishesSettings() {
        Settings settings = start();
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertWentToTimer(settings);
    }

    @Test
    public void toolbarUpArrowStartsTimerAndFinishesSettings() {
        Settings settings = start();
        Toolbar toolbar = settings.findViewById(R.id.ma2_toolbar);
        ArrayList<View> up = new ArrayList<>();
        // The navigation button is matched by the toolbar's own navigation content description,
        // and the size check below makes sure the click goes to exactly that one view.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, up.size());
        up.get(0).performClick();
        assertWentToTimer(settings);
    }

    /** Chooses a language on the Settings screen, then reopens Settings, which applies it. */
    private static Settings chooseLanguage(String value) {
        SettingsFragment fragment = (SettingsFragment) start().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        ListPreference language = fragment.findPreference("language");
        // ListPreference.setValue persists the value, so the choice outlives this activity and the
        // next start() sees it.
        language.setValue(value);
        return start();
    }

    @Test
    public void languageChoiceAppliesAndDeviceLanguageComesBack() {
        // Captured before any choice is made, so the asserts and the finally block have the device
        // locale to compare against and restore.
        Locale device = Resources.getSystem().getConfiguration().locale;
        try {
            Settings settings = chooseLanguage("de");
            assertEquals("de", settings.getResources().getConfiguration().locale.getLanguage());
            assertEquals("de", Locale.getDefault().getLanguage());
            // The empty value below follows a switch from de to es, so the device locale must come
            // back even after one explicit choice has replaced another.
            chooseLanguage("es");
            settings = chooseLanguage("");
            assertEquals(device, settings.getResources().getConfiguration().locale);
            assertEquals(device, Locale.getDefault());
        } finally {
            // Locale's default is global to the JVM, so it is restored even when an assert fails,
            // which keeps it from leaking into later tests.
            Locale.setDefault(device);
        }
    }
}

/*
 * Drives the welcome, feedback and premium offer activities through Robolectric's full setup and
 * checks what each leaves behind: stored preferences, started intents, toasts and whether the
 * activity is finishing. feedbackDialog builds the feedback activity and idles the main looper so
 * its review request has answered before the AlertDialog is read, and click idles again after a
 * button press so posted work has run before a test looks at started activities. premium starts
 * the offer activity with boolean extras, and shownPrice reads the price from the latest dialog
 * only once its upgrade button and icon are visible.
 */
package com.alvatix.timeuntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The welcome, feedback and premium offer dialogs, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    /**
     * Preferences read through this Application start empty in each test, which the empty-map
     * check in notNowAndCancelOnlyClose relies on.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by feedbackDialog and null until it runs, so tests can check reviewInfo and isFinishing
     * on the activity that owns the dialog.
     */
    Getfeedback feedback;

    /**
     * Defaults to false, so a key that was never written reads the same as a stored false.
     */
    private boolean stored(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private AlertDialog feedbackDialog() {
        feedback = Robolectric.buildActivity(Getfeedback.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the review request's answer
        // With no review info, the positive button takes the store-page path that
        // rateWithoutReviewInfoOpensStorePage checks.
        assertNull(feedback.reviewInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppStartTest.texts(dialog.getWindow().getDecorView())
                .contains(app.getString(R.string.Enjoying_this_app)));
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post work, and idling runs it before the caller inspects started
        // activities, toasts or preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PremiumUpgrade premium(String... extras) {
        Intent intent = new Intent(app, PremiumUpgrade.class);
        // Each name gets the package prefix and the value true; called with no names, the intent
        // carries no extras and the default offer layout opens.
        for (String extra : extras) intent.putExtra("com.alvatix.timeuntil." + extra, true);
        return Robolectric.buildActivity(PremiumUpgrade.class, intent).setup().get();
    }

    private String shownPrice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All three views must be shown, so reading a price from a hidden or dismissed dialog
        // fails the test.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.upgradeBtn).isShown()
                && dialog.findViewById(R.id.fontsicon).isShown());
        return ((TextView) dialog.findViewById(R.id.price)).getText().toString();
    }

    @Test
    public void welcomeSavesAnalyticsChoiceOnBeginAndBack() {
        InitialDialog begin = Robolectric.buildActivity(InitialDialog.class).setup().get();
        CheckBox box = begin.findViewById(R.id.analyticsCheckBox);
        assertTrue(box.isShown() && begin.findViewById(R.id.beginBtn).isShown());
        box.setChecked(true);
        begin.findViewById(R.id.beginBtn).performClick();
        assertTrue(stored("Analytics", "enabled"));
        assertTrue(begin.isFinishing());

        // A second instance with the box cleared shows that Back also saves the choice,
        // overwriting the true stored by Begin.
        InitialDialog back = Robolectric.buildActivity(InitialDialog.class).setup().get();
        ((CheckBox) back.findViewById(R.id.analyticsCheckBox)).setChecked(false);
        back.onBackPressed();
        assertFalse(stored("Analytics", "enabled"));
        assertTrue(back.isFinishing());
    }

    @Test
    public void feedbackStartsEmailChooser() {
        AlertDialog dialog = feedbackDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, and its message/rfc822 type limits the choice to
        // email apps.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(stored("rememberfeedback", "feedbackgiven"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void rateWithoutReviewInfoOpensStorePage() {
        AlertDialog dialog = feedbackDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.alvatix.timeuntil",
                store.getDataString());
        assertTrue(stored("rememberfeedback", "feedbackgiven"));
        assertEquals(app.getString(R.string.Thank_you), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void notNowAndCancelOnlyClose() {
        // Two separate activities: the neutral button closes the first, and cancelling the dialog
        // closes the second.
        click(feedbackDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(feedback.isFinishing());
        feedbackDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // No key in rememberfeedback means neither path recorded feedback as given.
        assertTrue(app.getSharedPreferences("rememberfeedback", 0).getAll().isEmpty());
    }

    @Test
    public void offerOpensDefaultAndIncentiveLayoutsWithStartPrice() {
        premium();
        assertEquals("Only $5.99", shownPrice());
        assertTrue(AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.premium_incentive_default)));
        premium("FontsIncentive");
        assertEquals("Only $5.99", shownPrice());
        assertTrue(AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.premium_incentive_fonts)));
    }

    @Test
    public void stagedLaunchesAdvanceStoredStageAndPrice() {
        // Prices by stage. Each staged launch shows the price for the stored stage and then stores
        // one more, so the stored value after launch i is i + 2, ending at 4.
        String[] expected = {"Only $5.99", "Before $5.99 Now only $3.99", "Before $5.99 Now only $1.99"};
        for (int i = 0; i < 3; i++) {
            premium("BackupIncentive", "timerStagedDialog");
            assertEquals(expected[i], shownPrice());
            assertEquals(i + 2, app.getSharedPreferences("premiumStages", 0).getInt("stage", 0));
        }
        premium(); // not staged: stored stage kept, shown one below it
        assertEquals(expected[2], shownPrice());
        // The stored 4 is left unchanged, and the text of stage three is shown.
        assertEquals(4, app.getSharedPreferences("premiumStages", 0).getInt("stage", 0));
        Spanned price = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.price)).getText();
        // The first strikethrough span must cover exactly the old price inside the combined text.
        StrikethroughSpan strike = price.getSpans(0, price.length(), StrikethroughSpan.class)[0];
        assertEquals("$5.99", price.subSequence(price.getSpanStart(strike), price.getSpanEnd(strike)).toString());
    }

    @Test
    public void upgradeWithoutBillingShowsNotAvailable() throws Exception {
        PremiumUpgrade upgrade = premium();
        // Polls up to 50 rounds, each advancing the looper 100 ms and sleeping 20 ms so other
        // threads can run, until billingClient has been set.
        for (int i = 0; i < 50 && upgrade.billingClient == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(upgrade.billingClient);
        assertFalse(upgrade.isUpgraded);
        // While not upgraded, the click shows the not-available toast and leaves the activity
        // open.
        ShadowDialog.getLatestDialog().findViewById(R.id.upgradeBtn).performClick();
        assertEquals(app.getString(R.string.purchasenotavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());
    }
}

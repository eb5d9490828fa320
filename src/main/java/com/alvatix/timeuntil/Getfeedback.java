/*
 * Shows a rating and feedback dialog as soon as the activity is created and closes the activity
 * once the user picks an option or cancels. While the dialog is up, a Play in-app review request
 * runs in the background. Its result is stored in reviewInfo. Choosing rate launches the in-app
 * review if that request has already succeeded, and otherwise opens the app's store page. Choosing
 * feedback opens an email chooser. Both of these choices record a "feedbackgiven" flag in shared
 * preferences.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.List;

public class Getfeedback extends Activity {

    /**
     * Created in requestReviewInfo; reviewInfo stays null until the review request succeeds, and
     * both must be non-null for the in-app flow.
     */
    ReviewManager reviewManager;
    ReviewInfo reviewInfo;


    /**
     * Picks the in-app review only when the async request has completed successfully; tapping rate
     * before that, or after a failed request, falls back to the store page.
     */
    private void launchReviewFlow() {
        if (reviewManager != null && reviewInfo != null) {
            launchReviewFromInfo();
        } else {
            openPlayStore();
        }
    }

    /**
     * Opens the app's store listing, preferring a market: link when some installed app can handle
     * market: URIs and using the web store URL otherwise.
     */
    private void openPlayStore() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));
        PackageManager packageManager = getPackageManager();
        // Resolving a market: search intent serves only as a probe; one or more matching
        // activities means market: links can be opened.
        List activities = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() >= 1;

        if (isIntentSafe) {
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(myAppLinkToMarket);

            } catch (ActivityNotFoundException ignored) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));

            }

        } else {
            // With no market: handler, the web listing is opened with a fixed package id, then
            // retried with the runtime package name if no app handles it.
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.alvatix.timeuntil");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(myAppLinkToMarket);

            } catch (ActivityNotFoundException ignored) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                } catch (ActivityNotFoundException noBrowser) {
                    // No app opens the web store page: the dialog just closes.
                }
            }
        }
    }

    /**
     * The request is asynchronous, so onCreate can show the dialog immediately; storeReviewInfo
     * runs later from the completion listener.
     */
    private void requestReviewInfo() {
        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> reviewInfoTask = reviewManager.requestReviewFlow();
        reviewInfoTask.addOnCompleteListener(task -> storeReviewInfo(task));

    }

    /**
     * A failed task leaves reviewInfo null, which makes launchReviewFlow use openPlayStore.
     */
    private void storeReviewInfo(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            reviewInfo = task.getResult();
        }
    }

    private static void onReviewFlowFinished(Task<Void> task) {

    }

    private void showFeedbackDialog() {

        // The "feedbackgiven" flag is written here for both rate and feedback; nothing in this
        // class reads it back.
        SharedPreferences prefs = getSharedPreferences("rememberfeedback", 0);
        SharedPreferences.Editor editor = prefs.edit();

        DialogInterface.OnClickListener feedbackdialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Neutral (not now), negative (feedback) and positive (rate) all fall through to
                // finish(); any other value returns early and keeps the activity open.
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        // START FEEDBACK CODE
                        String TEXT;
                        String TO = "feedback@mail.example";
                        String versionName = "";
                        try {
                            // On NameNotFoundException versionName stays "", so the body becomes
                            // "Version ".
                            versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException ignored) {

                        }
                        TEXT = "Version " + versionName;

                        Intent fintent = new Intent(Intent.ACTION_SEND);
                        fintent.putExtra(Intent.EXTRA_EMAIL, new String[]{TO});
                        fintent.putExtra(Intent.EXTRA_SUBJECT, "Time Until Feedback");
                        fintent.putExtra(Intent.EXTRA_TEXT, TEXT);

                        // The message/rfc822 type limits the chooser to apps that handle email.
                        fintent.setType("message/rfc822");
                        startActivity(Intent.createChooser(fintent, getString(R.string.Choose_email_client)));
                        editor.putBoolean("feedbackgiven", true).apply();
                        // END FEEDBACK CODE

                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        // launchReviewFlow starts before finish() runs below, and the thank-you
                        // toast is shown either way.
                        launchReviewFlow();

                        editor.putBoolean("feedbackgiven", true).apply();
                        Toast.makeText(getApplicationContext(), R.string.Thank_you, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        return;
                }
                finish();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.Enjoying_this_app)

                .setMessage(R.string.feedback_appreciated_help_out)
                .setPositiveButton(R.string.rate, feedbackdialogListener)
                .setNegativeButton(R.string.feedback, feedbackdialogListener)
                .setNeutralButton(R.string.Not_now, feedbackdialogListener)
                .setView(R.layout.simple_ratings_image_layout)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back press or outside touch cancels the dialog; this closes the activity as
                    // well, without setting the flag.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })

                .show();

    }

    /**
     * Needs a non-null reviewManager and reviewInfo, which launchReviewFlow checks; the completion
     * callback does nothing.
     */
    private void launchReviewFromInfo() {
        Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);

        flow.addOnCompleteListener(task -> onReviewFlowFinished(task));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requesting first gives the review info the most time to arrive before the user can tap
        // rate.
        requestReviewInfo();

        showFeedbackDialog();

    }

}

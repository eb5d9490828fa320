/*
 * Lets the user set up an image widget: the stored countdown it shows, the field it counts in,
 * whether it follows the upcoming countdown and whether its background is transparent. onCreate
 * reads the countdown list from WidgetDataStore and preselects the widget's stored countdown or
 * the upcoming one. On save it writes the settings to both stores, clears the crop when the
 * countdown changed, and broadcasts to ImageWidgetUpdater before closing. All per-widget keys use
 * the prefix "imagewidget" plus the widget id.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import net.grandcentrix.tray.AppPreferences;

/**
 * Opened by a tap on an image widget: which countdown the widget shows, the unit it counts in,
 * whether it follows the upcoming one, and whether its background is transparent. Saved in
 * AppPreferences under "imagewidget" + widget id, where ImageWidgetUpdater reads them, and in the
 * SharedPreferences file of that name, where ImageUpdatewidgetservice reads them.
 */
public class ImageWidgetConfiguration extends Activity {

    /**
     * Keys of the widget's stored crop rectangle in its SharedPreferences file.
     */
    private static final String[] CROP_KEYS = {"cropdatax", "cropdatay", "cropdataw", "cropdatah"};

    /** The nearest time not yet past; when all are past, the latest. Unparsable entries are skipped. */
    public static int getUpcomingIndex(String[] times) {
        long now = System.currentTimeMillis();
        int upcoming = -1;
        long upcomingTime = Long.MAX_VALUE;
        int latest = 0;
        long latestTime = Long.MIN_VALUE;
        // Example with now 200 and times {"100", "x", "300"}: "x" is skipped and 300 is upcoming,
        // so 2 is returned. With now 400 nothing is upcoming and 300 is latest, so 2 again.
        for (int i = 0; i < times.length; i++) {
            long time;
            try {
                time = Long.parseLong(times[i].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Strict comparisons keep the first index among equal times.
            if (time >= now && time < upcomingTime) {
                upcoming = i;
                upcomingTime = time;
            }
            if (time > latestTime) {
                latest = i;
                latestTime = time;
            }
        }
        // An empty or wholly unparsable array gives 0, the start value of latest.
        return upcoming != -1 ? upcoming : latest;
    }

    /** The index of imageId; when it is gone, the upcoming one. */
    public static int getSelectedIndex(String[] ids, String[] times, Context context, String imageId) {
        for (int i = 0; i < ids.length; i++) {
            // Exact match; the stored default "-1" normally matches no id and falls through to the
            // upcoming countdown.
            if (ids[i].equals(imageId)) {
                return i;
            }
        }
        return getUpcomingIndex(times);
    }

    /** The widget now shows another countdown: its stored crop no longer fits. */
    public static void updateSelectedImage(SharedPreferences widgetsetup) {
        SharedPreferences.Editor editor = widgetsetup.edit();
        for (String key : CROP_KEYS) {
            editor.remove(key);
        }
        // apply writes in the background; the in-memory values change at once.
        editor.apply();
    }

    /** Clears the widget's crop in its SharedPreferences file, where the cropper saves it. */
    public static void resetWidget(String keyPrefix, Context context) {
        updateSelectedImage(context.getSharedPreferences(keyPrefix, Context.MODE_PRIVATE));
    }

    /** Stores the countdown a widget shows where both drawers read it. */
    public static void storeImageId(String keyPrefix, String imageId, Context context) {
        new AppPreferences(context).put(keyPrefix + "imageid", imageId);
        // The same id goes under keyPrefix + "imageid" in AppPreferences and under "imageid" in
        // the widget's own file.
        context.getSharedPreferences(keyPrefix, Context.MODE_PRIVATE).edit().putString("imageid", imageId).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagewidgetconfiguration);
        // A missing widget id extra gives INVALID_APPWIDGET_ID (0), so the prefix becomes
        // "imagewidget0".
        final String keyPrefix = "imagewidget" + getIntent().getIntExtra("com.alvatix.timeuntil.editimagewidgetid", AppWidgetManager.INVALID_APPWIDGET_ID);
        final AppPreferences tray = new AppPreferences(this);
        final SharedPreferences widgetsetup = getSharedPreferences(keyPrefix, MODE_PRIVATE);

        String[] ids = new String[0];
        String[] times = new String[0];
        String[] labels = new String[0];
        WidgetDataStore store = new WidgetDataStore(this);
        store.open();
        if (store.getCount() > 0) {
            // Splitting with limit -1 keeps trailing empty entries, so ids, times, names and texts
            // stay aligned by index even when the last name is empty.
            ids = store.getIds().split(",", -1);
            times = store.getTimes().split(",", -1);
            labels = store.getNames().split(",", -1);
            String[] texts = store.getTexts().split(",", -1);
            // As on the widget, a countdown without a name goes by its date text.
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].isEmpty()) {
                    // Relies on texts having an entry at every index of labels.
                    labels[i] = texts[i];
                }
            }
        }
        store.close();

        final Spinner countdowns = findViewById(R.id.imagewidgetcountdown);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countdowns.setAdapter(adapter);
        final String imageId = tray.getString(keyPrefix + "imageid", "-1");
        // With no countdowns the spinner stays empty and no selection is set.
        if (ids.length > 0) {
            countdowns.setSelection(getSelectedIndex(ids, times, this, imageId));
        }
        final Spinner field = findViewById(R.id.imagewidgetfield);
        ArrayAdapter<String> fields = (ArrayAdapter<String>) field.getAdapter();
        // The field spinner's entries come from its layout; the stored text, default "Timer", is
        // looked up among them.
        field.setSelection(fields.getPosition(widgetsetup.getString("field", "Timer")));
        final CheckBox showUpcoming = findViewById(R.id.imagewidgetshowupcoming);
        showUpcoming.setChecked(tray.getBoolean(keyPrefix + "showupcoming", true));
        final CheckBox transparentBg = findViewById(R.id.imagewidgettransparentbg);
        transparentBg.setChecked(tray.getBoolean(keyPrefix + "transparentbg", false));

        // ids is reassigned above, so the click listener needs a final copy.
        final String[] countdownIds = ids;
        findViewById(R.id.imagewidgetsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = countdowns.getSelectedItemPosition();
                // Only a real selection that differs from the stored id rewrites the id and clears
                // the crop, so saving without a change keeps the crop.
                if (position >= 0 && position < countdownIds.length && !countdownIds[position].equals(imageId)) {
                    storeImageId(keyPrefix, countdownIds[position], ImageWidgetConfiguration.this);
                    resetWidget(keyPrefix, ImageWidgetConfiguration.this);
                }
                tray.put(keyPrefix + "showupcoming", showUpcoming.isChecked());
                tray.put(keyPrefix + "transparentbg", transparentBg.isChecked());
                // commit finishes writing before the update broadcast, so the redraw reads the new
                // values.
                widgetsetup.edit().putString("field", String.valueOf(field.getSelectedItem()))
                        .putBoolean("showupcoming", showUpcoming.isChecked())
                        .putBoolean("transparentbg", transparentBg.isChecked()).commit();
                sendBroadcast(new Intent(ImageWidgetConfiguration.this, ImageWidgetUpdater.class));
                finish();
            }
        });
    }
}

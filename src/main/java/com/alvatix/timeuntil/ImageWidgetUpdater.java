/*
 * Keeps the home-screen image widgets current. Each broadcast re-arms a one-minute alarm aimed
 * back at this receiver, then hands the redraw to a background thread while goAsync keeps the
 * broadcast alive. updateWidgets reads all countdowns from WidgetDataStore as comma-joined
 * strings, picks one countdown per widget, rolls a passed repeating countdown forward and saves
 * it, and renders the texts into a bitmap through drawTextBitmap. Per-widget settings are keyed by
 * "imagewidget" plus the widget id, styling by the countdown id, and the background image is
 * loaded by Picasso on the handler's thread.
 */
package com.alvatix.timeuntil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.alvatix.timeuntil.CountdownModel.Countdown;
import com.alvatix.timeuntil.CountdownModel.CountdownFormatter;
import com.squareup.picasso.Picasso;

import net.grandcentrix.tray.AppPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.Set;

/**
 * Acts both as the alarm target that drives the minute ticks and as the holder of the static
 * drawing helpers.
 */
public class ImageWidgetUpdater extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {
        // The alarm is set again on every broadcast, so the chain continues one minute at a time.
        // The fixed request code 55 with an equal intent yields the same PendingIntent, so each
        // new alarm replaces the pending one instead of adding another.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context.getApplicationContext(), ImageWidgetUpdater.class);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 55, i, 0);
        Calendar calendar = Calendar.getInstance();
        // Seconds are zeroed before a minute is added, so the alarm aims at the next minute
        // boundary: at 10:15:42.300 the target is 10:16:00.300, because milliseconds are left as
        // they were.
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.MINUTE, 1);
        // From API 19 set() may be batched and delayed, so setExact keeps the tick on time. RTC
        // does not wake a sleeping device, so the alarm is delivered when it next wakes.
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC, calendar.getTimeInMillis() , pi);
        } else {
            am.set(AlarmManager.RTC, calendar.getTimeInMillis() , pi);
        }
        // The Handler binds to the thread running onReceive, so work posted to it runs there. The
        // PendingResult from goAsync is finished at the end of updateWidgets.
        final Handler handler = new Handler();
        final PendingResult result = goAsync();
        new Thread () {
            @Override
            public void run() {
                updateWidgets(context, handler, result);
            }
        }.start();
    }


    /**
     * Redraws every image widget once. result is finished unconditionally after the loop, so it
     * must not be null. handler receives the Picasso load jobs.
     */
    public static void updateWidgets(final Context context, Handler handler, final PendingResult result) {
            CountdownFormatter countdownFormatter = new CountdownFormatter(context);
            ComponentName thisWidget = new ComponentName(context, ImageWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // t is read once, so every widget in this pass measures against the same instant.
            long t = System.currentTimeMillis();
            String timesString = "";
            boolean noCountdowns = true;
            String namesString = "";
            String textsString = "";
            String idsString = "";
            try {
                // Any exception while reading the store is treated as having no countdowns, even
                // if some strings were already filled.
                WidgetDataStore widgetDataStore = new WidgetDataStore(context);
                widgetDataStore.open();
                int countdownCount = widgetDataStore.getCount();
                noCountdowns = countdownCount == 0;
                if (!noCountdowns) {
                    namesString = widgetDataStore.getNames();
                    timesString = widgetDataStore.getTimes();
                    textsString = widgetDataStore.getTexts();
                    idsString = widgetDataStore.getIds();
                }
                widgetDataStore.close();
            } catch (Exception e) {
                noCountdowns = true;
            }
            // A limit of -1 keeps trailing empty fields, so the four arrays line up by index. An
            // empty string splits into one empty element, so the arrays are never empty.
            final String[] names = namesString.split(",", -1);
            final String[] times = timesString.split(",", -1);
            final String[] texts = textsString.split(",", -1);
            final String[] ids = idsString.split(",", -1);


            final AppPreferences mTray = new AppPreferences(context);


            // Each widget gets a fresh RemoteViews, and its own tray keys share the prefix built
            // below.
            for (final int widgetId : allWidgetIds) {
                String packageName = context.getPackageName();
                RemoteViews remoteViews = new RemoteViews(packageName, R.layout.image_widget_layout);
                String keyPrefix = "imagewidget"+widgetId;


                // Widgets flagged as deleted are skipped entirely and keep whatever they last
                // showed.
                boolean widgetDeleted = mTray.getBoolean(keyPrefix + "deleted", false);
                if (widgetDeleted) {
                    Log.d("skippingdeletedwidget", "Trying to update deleted widget, skipping " + widgetId);
                    continue;
                }


                // showupcoming defaults to true, so a widget with no stored choice follows the
                // countdown getUpcomingIndex picks. Otherwise the stored imageId, default "-1", is
                // matched against ids.
                boolean showUpcoming = mTray.getBoolean(keyPrefix + "showupcoming", true);
                String imageId = mTray.getString(keyPrefix + "imageid", "-1");
                int index = showUpcoming ? ImageWidgetConfiguration.getUpcomingIndex(times) :
                    ImageWidgetConfiguration.getSelectedIndex(ids, times, context, imageId);


                boolean transparentBg = mTray.getBoolean(keyPrefix + "transparentbg", false);


                // When the countdown chosen for this widget differs from the stored one, the
                // widget switches to it, its stored settings are reset and its new id is stored.
                if (!noCountdowns && !imageId.equals(ids[index])) {
                    imageId = ids[index];
                    ImageWidgetConfiguration.resetWidget(keyPrefix, context);
                    ImageWidgetConfiguration.storeImageId(keyPrefix, imageId, context);
                }

                // From here on imageId names the countdown, so repeat, colour, font and rotation
                // settings follow the countdown rather than the widget. A repeatAmount of -1 means
                // the countdown does not repeat.
                int repeatAmount = mTray.getInt(imageId + "repeatAmount", -1);
                String repeatUnit = mTray.getString(imageId + "repeatUnit", "days");

                // Integer.parseInt throws on a non-numeric id. With no countdowns, imageId keeps
                // its stored value or the default "-1".
                Countdown countdown = new Countdown(Integer.parseInt(imageId), context);
                
                // Darkness and blur are kept where Selectimage and the cropper keep them.
                float scrim = context.getSharedPreferences(imageId + "scrim", 0).getFloat("alpha", 0);
                float blur = context.getSharedPreferences(imageId + "blur", 0).getFloat("radius", 0);
                int textColor = mTray.getInt(imageId + "textcolor", Color.WHITE);
                int textBgColor = mTray.getInt(imageId + "textbgcolor", Color.argb(0,0,0,0));
                String textFont = mTray.getString(imageId + "textfont", "RobotoCondensedLight.ttf");
                int rotation = mTray.getInt(imageId + "rotation", 0);


                //cropdata, as the cropper saves it
                SharedPreferences cropPrefs = context.getSharedPreferences(keyPrefix, 0);
                int cropdatax = cropPrefs.getInt("cropdatax", -1);
                int cropdatay = cropPrefs.getInt("cropdatay", -1);
                int cropdataw = cropPrefs.getInt("cropdataw", -1);
                int cropdatah = cropPrefs.getInt("cropdatah", -1);
                int cropdata[] = {cropdatax, cropdatay, cropdataw, cropdatah};
                // The crop rectangle is passed on only when all four values were stored. If any is
                // missing, the transformation receives null.
                if (cropdata[0] == -1 || cropdata[1] == -1 || cropdata[2] == -1 || cropdata[3] == -1) {
                    cropdata = null;
                }


                // An opaque background shows the image views and the background layout. A
                // transparent one hides all three.
                if (!transparentBg) {
                    remoteViews.setViewVisibility(R.id.bgimage, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.bglayout, View.VISIBLE);
                    File fileLoc = context.getFilesDir();
                    // The background image is a file in the app's files directory, named by the
                    // countdown id.
                    final File file = new File(fileLoc, imageId);
                    if (file.exists()) {
                        // Copies are taken so the anonymous Runnable can capture these values.
                        final RemoteViews viewsCopy = remoteViews;
                        final int[] cropdatacopy = cropdata;
                        final int widgetIdCopy = widgetId;

                        // Picasso's into with a RemoteViews, view id and widget ids pushes the
                        // finished bitmap to the widget itself. It can therefore land after
                        // updateAppWidget below has already sent the text. Exceptions and
                        // out-of-memory errors from the load are dropped.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Picasso picasso = Picasso.with(context);
                                    picasso
                                    .load(file)
                                    .rotate(rotation)
                                    .transform(new ScrimBlurTransformation(scrim, blur, cropdatacopy, "widget"+widgetIdCopy, context))
                                    .into(viewsCopy, R.id.bgimage, new int[]{widgetIdCopy});
                                } catch (Exception e) {
                                } catch (OutOfMemoryError e) {}
                            }
                        });
                    } else {
                        // Without an image file, the image view is cleared and hidden, leaving
                        // only the text.
                        remoteViews.setImageViewBitmap(R.id.bgimage, null);
                        remoteViews.setViewVisibility(R.id.bgimage, View.INVISIBLE);
                    }
                } else {
                    remoteViews.setViewVisibility(R.id.bgimage, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.bglayout, View.INVISIBLE);
                }
                
                // With no countdowns, nextTime is -1 and the drawing branch is skipped. Otherwise
                // parseLong reads the stored epoch milliseconds for the chosen index.
                long nextTime = noCountdowns ? -1 : Long.parseLong(times[index]);
                String name = names[index];
                String textWithDate = texts[index];

                Calendar nextCalendar = Calendar.getInstance();
                nextCalendar.setTimeInMillis(nextTime);

                if (noCountdowns) {
                    // Nothing to count: the 'no countdowns' view is drawn below.
                } else if (nextTime == -1) {
                    // A stored time of -1 for an existing countdown shows the load-failure text
                    // instead of a countdown.
                    remoteViews.setTextViewText(R.id.update,
                            context.getString(R.string.Failed_to_load));
                } else {

                    // diff is the milliseconds left. Once the target has passed, it is turned into
                    // the elapsed time as a positive value.
                    long diff = nextTime - t;
                    if (diff <= 0) {
                        diff = Math.abs(diff);
                        // A repeating countdown is stepped forward by repeatAmount units until it
                        // is no longer before t, and an unknown unit falls back to days. Example:
                        // a daily repeat at 08:00 yesterday, read at 09:30 today, steps to 08:00
                        // today, which is still earlier, then to 08:00 tomorrow.
                        if (repeatAmount != -1) {
                            int nextCalendarField = Calendar.DATE;
                            if (repeatUnit.equals("minutes")) {
                                nextCalendarField = Calendar.MINUTE;
                            } else if (repeatUnit.equals("hours")) {
                                nextCalendarField = Calendar.HOUR;
                            } else if (repeatUnit.equals("days")) {
                                nextCalendarField = Calendar.DATE;
                            } else if (repeatUnit.equals("weeks")) {
                                nextCalendarField = Calendar.WEEK_OF_YEAR;
                            } else if (repeatUnit.equals("months")) {
                                nextCalendarField = Calendar.MONTH;
                            } else if (repeatUnit.equals("years")) {
                                nextCalendarField = Calendar.YEAR;
                            }
                            while (nextCalendar.getTimeInMillis() < t) {
                                nextCalendar.add(nextCalendarField, repeatAmount);
                            }
                            nextTime = nextCalendar.getTimeInMillis();
                            // The date line is rebuilt for the new time, using the user's date and
                            // time format settings.
                            final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            final String dateformat = mPreferences.getString("dateformat", "12/31/2015");
                            final String timeformat = mPreferences.getString("timeformat", "13:00");
                            textWithDate = Dateformateditor.formatDate(dateformat, timeformat, nextTime, context);


                            // The new time and text are written back on a separate thread, so
                            // later passes start from the rolled-forward date instead of stepping
                            // again from the old one.
                            final String idCopy = imageId;
                            final long nextTimeCopy = nextTime;
                            final String textWithDateCopy = textWithDate;
                            Runnable saveTask = new Runnable() {
                                @Override
                                public void run() {
                                    int id = Integer.parseInt(idCopy);
                                    WidgetDataStore widgetDataStore = new WidgetDataStore(context);
                                    widgetDataStore.open();
                                    widgetDataStore.updateTime(id, String.valueOf(nextTimeCopy));
                                    widgetDataStore.updateText(id, textWithDateCopy);
                                    widgetDataStore.close();
                                }
                            };
                            (new Thread(saveTask)).start();
                            // diff is recomputed against the rolled-forward time, so it is now
                            // zero or more milliseconds remaining.
                            diff = nextTime - t;
                        }
                    }


                    // An unnamed countdown shows its date text as the headline and a bullet in the
                    // smaller middle line.
                    if (name.equals("")) {
                        name = textWithDate;
                        textWithDate = "\u25CF";
                    }
                    Set<String> timeUnitSet = countdown.getTimeUnits();


                    // The widget is redrawn once a minute, so seconds are dropped from the units
                    // the formatter shows.
                    timeUnitSet.remove("SECOND");
                    SpannableString countdownText = countdownFormatter.format(diff, nextTime, timeUnitSet);
                    Bitmap bitmap = drawTextBitmap(name, textWithDate, countdownText, textColor, textBgColor, textFont, context);
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.imageWidgetImageView, bitmap);
                    }
                }

                Context appContext = context.getApplicationContext();
                // Tapping the widget opens ImageWidgetConfiguration for this widget. Using
                // widgetId as the request code gives each widget its own PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes its extras.
                Intent configIntent = new Intent(appContext, ImageWidgetConfiguration.class);
                configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                configIntent.putExtra("com.alvatix.timeuntil.editimagewidgetid", widgetId);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), widgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.widgetlayoutrelativelayout, pendingIntent);

                try {
                    // A failing update is ignored, so one widget cannot stop the rest of the loop.
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                } catch (Exception e) {
                }


                // With no countdowns, a placeholder bitmap is drawn onto the same RemoteViews and
                // the widget is updated a second time.
                if (noCountdowns) {
                    String inTheMainApp = context.getString(R.string.In_the_main_app);
                    SpannableString configUpdateString = new SpannableString(inTheMainApp);
                    Bitmap bitmap = drawTextBitmap(context.getString(R.string.No_Countdowns), 
                            context.getString(R.string.Create_one_or_more), configUpdateString, textColor, textBgColor, textFont, context);
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.imageWidgetImageView, bitmap);
                    }
                    remoteViews.setOnClickPendingIntent(R.id.widgetlayoutrelativelayout, pendingIntent);
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                }


            }

            // finish releases the broadcast held by goAsync. It runs after every widget has been
            // handled, while Picasso loads and save threads may still be running.
            result.finish();

    }


    /**
     * Renders the three text lines offscreen. The countdowntexts layout is inflated into a
     * detached LinearLayout, which is sized to a square, measured, laid out and drawn into an
     * ARGB_8888 bitmap.
     */
    public static Bitmap drawTextBitmap(String name, String remaining, SpannableString countdown, final int textColor, final int bgColor, String textFont, Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout fullScreenLayout = new LinearLayout(context);
        mInflater.inflate(R.layout.countdowntexts, fullScreenLayout, true);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int ww = dm.widthPixels;
        int hh = dm.heightPixels;

        // baseSize is a share of the screen's shorter side: 3/10 up to API 25, 4/10 on 26 and 27,
        // and 6/10 from 28. On a 1080x1920 screen at API 28 it is 1080*6/10 = 648 px.
        int geometryMultiplier = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 ? 4 : 6;
        geometryMultiplier = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ? 3 : geometryMultiplier;
        int baseSize = (Math.min(hh, ww) * geometryMultiplier) / 10;

        final TextView topBar = fullScreenLayout.findViewById(R.id.txt1);
        final TextView remainingText = fullScreenLayout.findViewById(R.id.txt2);
        final TextView countdownText = fullScreenLayout.findViewById(R.id.txt3);

        topBar.setText(name);
        topBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * 177 / 1280);
        remainingText.setText(remaining);
        remainingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * 57 / 1280);
        countdownText.setText(countdown);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * 114 / 1280);

        // A fully transparent colour leaves the layout's own background untouched. Otherwise
        // mutate gives this view its own copy of the drawable before recolouring, so other users
        // of that drawable resource keep their colour.
        if (Color.alpha(bgColor) != 0) {
            ((GradientDrawable) ((LinearLayout) fullScreenLayout.findViewById(R.id.textsContainer)).getBackground().mutate()).setColor(bgColor);
        }
        topBar.setTextColor(textColor);
        // The middle line uses a colour derived from the main text colour, so it reads as
        // secondary.
        remainingText.setTextColor(Editimage.getSecondaryTextColor(textColor));
        countdownText.setTextColor(textColor);

        try {
            // A missing or unreadable font file leaves the default typeface. The middle line never
            // receives the custom font.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + textFont);
            topBar.setTypeface(tf);
            countdownText.setTypeface(tf);
        } catch (Exception e) {
        }

        fullScreenLayout.setLayoutParams(new RelativeLayout.LayoutParams(baseSize, baseSize));
        // Both dimensions are measured EXACTLY at baseSize, so the texts must fit the square and
        // do not grow it.
        fullScreenLayout.measure(View.MeasureSpec.makeMeasureSpec(fullScreenLayout.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(fullScreenLayout.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        // The bitmap has the same baseSize by baseSize dimensions as the layout params and is
        // drawn onto directly through the Canvas.
        Bitmap returnedBitmap = Bitmap.createBitmap(fullScreenLayout.getLayoutParams().width, fullScreenLayout.getLayoutParams().height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        fullScreenLayout.layout(fullScreenLayout.getLeft(), fullScreenLayout.getTop(), fullScreenLayout.getRight(), fullScreenLayout.getBottom());
        fullScreenLayout.draw(canvas);

        return returnedBitmap;
    }






}

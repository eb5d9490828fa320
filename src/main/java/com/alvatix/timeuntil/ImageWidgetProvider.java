/*
 * Hands every image widget update to ImageWidgetUpdater and flags removed widgets in
 * AppPreferences.
 */
package com.alvatix.timeuntil;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import net.grandcentrix.tray.AppPreferences;

/**
 * The image widget. ImageWidgetUpdater draws every widget; deleted ones are marked so it skips
 * them.
 */
public class ImageWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One broadcast covers all widgets, so appWidgetIds is not passed on.
        context.sendBroadcast(new Intent(context, ImageWidgetUpdater.class));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppPreferences tray = new AppPreferences(context);
        for (int widgetId : appWidgetIds) {
            // Only a flag is added; the widget's other settings remain stored.
            tray.put("imagewidget" + widgetId + "deleted", true);
        }
    }
}

/*
 * Starts WidgetUpdater whenever the system asks the countdown widget to update.
 */
package com.alvatix.timeuntil;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Provider of the countdown widget. Drawing is left to WidgetUpdater, which re-arms itself each
 * minute once this broadcast starts it.
 */
public class MyWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Sent once for all appWidgetIds; the ids themselves are not passed.
        context.sendBroadcast(new Intent(context, WidgetUpdater.class));
    }
}

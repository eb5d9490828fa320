/*
 * Decides whether the widget images need an immediate refresh and then keeps itself running once a
 * minute. Each start reads the stored "minute" value from the "lastUpdate" preferences and
 * compares it with the current clock minute. When the value is missing or differs, it starts
 * ImageUpdatewidgetservice at once with the same widget ids. It then sets an alarm that restarts
 * this service at second 50 of the next minute, carrying the ids forward, and stops itself.
 */
package com.alvatix.timeuntil;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

/**
 * Service that runs every minute and triggers a widget update when the last update
 * was not made in the current minute
 */
public class ServiceAliveWatcher extends Service {
    public ServiceAliveWatcher() {
    }

    /**
     * Returning null makes the service start-only; nothing can bind to it.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The ids are passed unchanged to both the update service and the next alarm, so a null
        // array is forwarded as null.
        int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        SharedPreferences lastRefresh = getSharedPreferences("lastUpdate", Context.MODE_PRIVATE);
        // The -1 default stands for "never recorded" and forces an update on the first run.
        int lastMinute = lastRefresh.getInt("minute", -1);
        final Calendar now = Calendar.getInstance();
        int currentMinute = now.get(Calendar.MINUTE);
        // Only the minute of the hour is compared, so a stored 5 matches both 10:05 and 11:05.
        if (lastMinute == -1 || (lastMinute != currentMinute)) {

            Log.d("WIDGETDEBUG", "Time is off, GOTTA FIX THE HOLE");
            Intent updateIntent;
            Context context = getApplicationContext();

            updateIntent = new Intent(context.getApplicationContext(), ImageUpdatewidgetservice.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // FLAG_CANCEL_CURRENT with request code 15 replaces any earlier pending intent of this
            // kind, so the newest ids are used.
            PendingIntent updatePendingIntent1 = PendingIntent.getService(getApplicationContext(), 15, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            try {
                // Sending the pending intent starts the update service now, without waiting for an
                // alarm.
                updatePendingIntent1.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }


        }
        //reSchedule
        AlarmManager am = (AlarmManager) (this.getApplicationContext().getSystemService(Context.ALARM_SERVICE));

        Intent i = new Intent(getApplicationContext(), ServiceAliveWatcher.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // Request code 99 with FLAG_CANCEL_CURRENT keeps a single watcher pending intent, and it
        // always holds the latest ids.
        PendingIntent serviceAliveWatcherIntent = PendingIntent.getService(getApplicationContext(), 99,
                i, PendingIntent.FLAG_CANCEL_CURRENT);
        //fire at second 50 of the next minute
        final Calendar fifty = Calendar.getInstance();
        // Example: at 12:34:20 the second is set to 50 (12:34:50) and a minute is added, giving
        // 12:35:50. A run at 12:34:55 also gives 12:35:50.
        fifty.set(Calendar.SECOND, 50);
        fifty.set(Calendar.MILLISECOND, 0);
        fifty.add(Calendar.MINUTE, 1);
        // From API 19 plain set() may be batched and delayed, so setExact is used there to keep
        // the 50-second mark.
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC, fifty.getTimeInMillis(), serviceAliveWatcherIntent);
        } else {
            am.set(AlarmManager.RTC, fifty.getTimeInMillis(), serviceAliveWatcherIntent);
        }
        //reSchedule end

        stopSelf(); //stopservice
        // Redelivery hands the same intent, with its ids, back to the service if its process is
        // killed before the start completes.
        return android.app.Service.START_REDELIVER_INTENT;
    }


}

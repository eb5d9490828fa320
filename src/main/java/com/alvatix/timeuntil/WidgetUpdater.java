/*
 * Redraws every countdown widget of MyWidgetProvider once a minute. onReceive first books an alarm
 * that sends the next broadcast back to this receiver at the start of the coming minute. It then
 * runs updateWidgets on a background thread while goAsync keeps the broadcast open. For each
 * widget, updateWidgets reads its target time and display settings from tray keys prefixed with
 * "widget" plus the id, and seeds them through copyPrefsToTray when the target is missing. It then
 * styles the view by theme, turns the time left or passed into text for the chosen unit, titles it
 * Until, Since or plain, and attaches a tap that opens ImageEditingwidget for that widget.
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
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;

import com.alvatix.timeuntil.CountdownModel.CountdownFormatter;

import net.grandcentrix.tray.AppPreferences;

import java.util.Calendar;

/**
 * Holds no fields; each run starts again from the stored settings and the ids the widget manager
 * reports.
 */
public class WidgetUpdater extends BroadcastReceiver {



    /**
     * Copies one widget's settings from the SharedPreferences file named by widgetid into tray
     * keys prefixed by that same id. The boolean is read and stored under "mostrafecha", the
     * spelling ImageEditingwidget writes. ImageEditingwidget's Apply runs it too, so an edit
     * reaches the keys read below.
     */
    static void copyPrefsToTray(String widgetid, Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(widgetid, Context.MODE_PRIVATE);

        String fecha;
        long tiempofuturo;
        String countdownformat;
        String name;
        String bgcolor;
        boolean mostrarfecha;
        int widgetshowntheme;

        // Each key has a default, so a widget with no saved file still gets a full set of tray
        // keys; futuro falls back to -1, which updateWidgets reads as a failed load.
        fecha = pref.getString("fecha","Failed to recieve date");
        tiempofuturo = pref.getLong("futuro", -1);
        countdownformat = pref.getString("field", "Falied to recieve field");
        name = pref.getString("name", "");
        bgcolor = pref.getString("bgcolor", "gone");
        mostrarfecha = pref.getBoolean("mostrafecha", true);
        widgetshowntheme = pref.getInt("themeid", 1);

        // Writes go to the tray store, where updateWidgets reads them through its own
        // AppPreferences instance.
        AppPreferences tray = new AppPreferences(context);

        tray.put(widgetid + "futuro", tiempofuturo);
        tray.put(widgetid + "field", countdownformat);
        tray.put(widgetid + "name", name);
        tray.put(widgetid + "fecha", fecha);
        tray.put(widgetid + "bgcolor", bgcolor );
        tray.put(widgetid + "mostrafecha", mostrarfecha);
        tray.put(widgetid + "themeid", widgetshowntheme);
    }

    /**
     * Rebuilds one RemoteViews per placed widget and pushes it, replacing the whole previous view.
     * A widget whose target cannot be loaded only gets the failure text and its tap action. Runs
     * on the thread started in onReceive.
     */
    void updateWidgets(Context context){

        SpannableString timestring = SpannableString.valueOf("");

        // Runs before any string resource is read in the loop, so every label below comes from the
        // context as it stands after this call.
        LocaleEditor.applyLocale(context.getApplicationContext());

        AppPreferences tray = new AppPreferences(context.getApplicationContext());

        ComponentName name = new ComponentName(context, MyWidgetProvider.class);

        int[] widgetids;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of all widgets of this provider; an empty array skips the loop and nothing is drawn.
        widgetids = appWidgetManager.getAppWidgetIds(name);


        for (int widgetid : widgetids) {

            // A fresh view per widget, so no text or colour set for one widget carries into the
            // next.
            RemoteViews remote = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);


            long tiempofuturo2;


            String countdownformat;
            String fecha;
            String nombre;
            String bgcolor = "gone";
            boolean mostrarfecha = true;
            int widgetshowntheme = 1;

            // This prefix is both the SharedPreferences file name and the tray key prefix, so the
            // copy below and the reads after it stay in step.
            String name_widgetid = "widget"+widgetid;
            tiempofuturo2 = tray.getLong(name_widgetid+"futuro", -1);

            // A stored value of -1 means this widget has no entry under the tray keys yet, so it
            // is copied from its SharedPreferences file and read again; if still -1, the
            // load-failure text is shown.
            if (tiempofuturo2 == -1){
                copyPrefsToTray(name_widgetid, context);

                tiempofuturo2 = tray.getLong(name_widgetid+"futuro", -1);

            }

            // Format names are matched exactly below; the default text matches none of them and
            // falls to the error branch.
            countdownformat = tray.getString(name_widgetid+"field", "Failed to recieve field");



            // Calendar copy of the target, used only for the same-minute, same-hour and same-day
            // tests in the branches that handle a zero count.
            Calendar tiempofuturo = Calendar.getInstance();
            tiempofuturo.setTimeInMillis(tiempofuturo2);

            nombre = tray.getString(name_widgetid+"name", "");
            fecha = tray.getString(name_widgetid+"fecha", "Failed to recieve date");
            bgcolor = tray.getString(name_widgetid+"bgcolor", bgcolor);
            mostrarfecha = tray.getBoolean(name_widgetid+"mostrafecha", mostrarfecha);
            widgetshowntheme = tray.getInt(name_widgetid+"themeid", widgetshowntheme) ;

            // Checked after the copy attempt, so -1 here means neither store held a target; only
            // the count view gets text, and no theme or title is set for this widget.
            if (tiempofuturo2 == -1){
                remote.setTextViewText(R.id.update, context.getString(R.string.Failed_to_load_info));
            }else {


                boolean expired = false;
                // set when the date lies in the past but the shown count carries no minus sign
                boolean since = false;


                // Positive while the target is ahead, negative once it has passed; every count
                // below derives from this one reading of the clock, though the zero-count tests
                // take fresh Calendar readings.
                long millistuntil = (tiempofuturo2 - System.currentTimeMillis());

                
                // Theme 1 and any value outside 2 to 8 fall to the light background with dark
                // text; themes 2 to 8 each pick their own background with light text.
                if (widgetshowntheme < 2 || widgetshowntheme > 8) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg1);
                    remote.setTextColor(R.id.titulo, 0xFF000000);
                    remote.setTextColor(R.id.update, 0xFF5E5E5E);
                    remote.setTextColor(R.id.unit, 0xFF888888);
                    
                } else if (widgetshowntheme == 2) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg2);
                    remote.setTextColor(R.id.titulo, 0xffdadada);
                    remote.setTextColor(R.id.unit, 0xffffffff);
                    remote.setTextColor(R.id.update, 0xffffffff);
                } else if (widgetshowntheme == 3) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg3);
                    remote.setTextColor(R.id.titulo, 0xffdadada);
                    remote.setTextColor(R.id.unit, 0xffffffff);
                    remote.setTextColor(R.id.update, 0xffffffff);
                } else if (widgetshowntheme == 4) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg4);
                    remote.setTextColor(R.id.titulo, 0xffdadada);
                    remote.setTextColor(R.id.unit, 0xffffffff);
                    remote.setTextColor(R.id.update, 0xffffffff);
                } else if (widgetshowntheme == 5) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg5);
                    remote.setTextColor(R.id.titulo, 0xffdadada);
                    remote.setTextColor(R.id.unit, 0xffffffff);
                    remote.setTextColor(R.id.update, 0xffffffff);
                } else if (widgetshowntheme == 6) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg6);
                    remote.setTextColor(R.id.titulo, 0xffdadada);
                    remote.setTextColor(R.id.unit, 0xffffffff);
                    remote.setTextColor(R.id.update, 0xffffffff);
                } else if (widgetshowntheme == 7) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg7);
                    remote.setTextColor(R.id.titulo, 0xffdadada);
                    remote.setTextColor(R.id.unit, 0xffffffff);
                    remote.setTextColor(R.id.update, 0xffffffff);
                } else if (widgetshowntheme == 8) {
                    remote.setInt(R.id.widgetlayoutrelativelayout, "setBackgroundResource", R.drawable.widgetbg8);
                    remote.setTextColor(R.id.titulo, 0xffdadada);
                    remote.setTextColor(R.id.unit, 0xffffffff);
                    remote.setTextColor(R.id.update, 0xffffffff);
                }




                String tiempotext;
                String unit = "";
                // Each branch sets tiempotext and unit; a negative whole count keeps its minus
                // sign here and is stripped later, when the title becomes Since.
                if (countdownformat.equals("Timer")) {

                    // Only the target is passed; leftover is treated as milliseconds by the
                    // divisions below.
                    long[] yearsAndLeftover = CountdownFormatter.splitYears(tiempofuturo2);
                    long years = yearsAndLeftover[0];
                    long leftover = yearsAndLeftover[1];

                    // Breaks leftover into whole days, hours and minutes by truncating division.
                    // Example: 90,061,000 ms gives 1 day (86,400,000), then the 3,661,000 left
                    // gives 1 hour, then the 61,000 left gives 1 minute.
                    long days = leftover / 1000/*segundos*/ / 60/*minutos*/ / 60/*horas*/ / 24/*días*/;
                    long leftoverAfterDays = leftover - days * 1000/*segundos*/ * 60/*minutos*/ * 60/*horas*/ * 24/*días*/;
                    long hours = leftoverAfterDays / 1000/*segundos*/ / 60/*minutos*/ / 60/*horas*/;
                    long leftoverAfterHours = leftoverAfterDays - hours * 1000/*segundos*/ * 60/*minutos*/ * 60/*horas*/;
                    long minutes = leftoverAfterHours / 1000/*segundos*/ / 60/*minutos*/;

                    // Once the target has passed, any negative part is turned positive, and since
                    // marks the title to read Since.
                    if (millistuntil < 0) {
                        years = Math.abs(years);
                        days = Math.abs(days);
                        hours = Math.abs(hours);
                        minutes = Math.abs(minutes);
                        since = true;
                    }

                    timestring = SpannableString.valueOf("");
                    SpannableString yearText = SpannableString.valueOf("");
                    SpannableString dayText = SpannableString.valueOf("");
                    SpannableString hourText = SpannableString.valueOf("");
                    SpannableString minuteText = SpannableString.valueOf("");

                    // Zero parts are left out entirely. The span shrinks to 60% only the first
                    // character after the digits: for 12 years it covers index 2 to 3, the start
                    // of the year label.
                    if (years != 0) {
                        yearText = SpannableString.valueOf(years + context.getString(R.string.Y_Year) + " ");
                        yearText.setSpan(new RelativeSizeSpan(0.60f), String.valueOf(years).length(), String.valueOf(years).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (days != 0) {
                        dayText = SpannableString.valueOf(days + context.getString(R.string.D_Day) + " ");
                        dayText.setSpan(new RelativeSizeSpan(0.60f), String.valueOf(days).length(), String.valueOf(days).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (hours != 0) {
                        hourText = SpannableString.valueOf(hours + context.getString(R.string.H_Hour) + " ");
                        hourText.setSpan(new RelativeSizeSpan(0.60f), String.valueOf(hours).length(), String.valueOf(hours).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    
                    // Between 10 and 60 seconds on either side of the target, the minute count
                    // gives way to a less-than-a-minute label; 60 seconds and more show whole
                    // minutes.
                    if (millistuntil < 60000 && millistuntil > 10000 || millistuntil > -60000 && millistuntil < -10000) {
                        minuteText = SpannableString.valueOf(context.getString(R.string.Less_than_1M_From_Minute));
                    } else if (millistuntil > -5000 && millistuntil < 5000) {
                        expired = true;
                        // Within 5 seconds on either side, the widget shows the right-now label
                        // and is treated as expired, so the title loses its Until or Since prefix.
                        minuteText = SpannableString.valueOf(context.getString(R.string.Right_now));
                    } else {
                        minuteText = SpannableString.valueOf(minutes + context.getString(R.string.M_Minute) + " ");
                        minuteText.setSpan(new RelativeSizeSpan(0.60f), String.valueOf(minutes).length(), String.valueOf(minutes).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    tiempotext = "";
                    // Zero parts contribute empty strings, so only the non-zero parts and the
                    // minute text are joined, keeping their spans.
                    timestring = SpannableString.valueOf(TextUtils.concat(yearText, dayText, hourText, minuteText));


                } else if (countdownformat.equals("Minutes")){

                    // Truncates toward zero. Example: 59,999 ms gives 0, and -300,000 ms gives -5,
                    // later shown as 5 with a Since title.
                    long countdown = millistuntil / 1000 / 60;
                    if (countdown != 0){
                        expired = false;
                        tiempotext = String.valueOf(countdown);
                        unit = context.getString(R.string.Minutes);
                    }else{
                        // A zero count splits on the minute field: a different clock minute means
                        // the target is still ahead by under a minute, while the same minute
                        // yields "0", which is shown as done.
                        if(tiempofuturo.get(Calendar.MINUTE)!=Calendar.getInstance().get(Calendar.MINUTE)){
                            tiempotext = "<1";
                        }else {
                            tiempotext = "0";
                        }
                        unit = context.getString(R.string.Minutes);
                        expired = false;
                    }
                } else if (countdownformat.equals("Hours")){
                    // 3,600,000 ms per hour; 5,399,999 ms gives 1, and anything under an hour
                    // gives 0 and falls to the hour-of-day test.
                    long countdown = millistuntil / 1000 / 60 / 60;
                    String tag = String.valueOf(countdown);

                    unit = context.getString(R.string.Hours);

                    if (countdown != 0){
                        tiempotext = tag;
                    }else {
                        if(tiempofuturo.get(Calendar.HOUR_OF_DAY)!=Calendar.getInstance().get(Calendar.HOUR_OF_DAY)){
                            tiempotext = "<1";
                        }else {
                            tiempotext = "0";
                        }
                    }

                } else if (countdownformat.equals("Days")){

                    // 86,400,000 ms per day; a zero count shows "<1" unless the target falls on
                    // today's day of the year.
                    long countdown = millistuntil / 1000 / 60 / 60 / 24;

                    unit = context.getString(R.string.Days);

                    if (countdown != 0){
                        tiempotext = String.valueOf(countdown);
                    }else {
                        if (tiempofuturo.get(Calendar.DAY_OF_YEAR)!=Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
                            tiempotext = "<1";
                        } else {
                            tiempotext = "0";
                        }
                    }
                } else if (countdownformat.equals("Workdays")) {

                    tiempotext = "";

                    unit = context.getString(R.string.Workdays);



                    if (millistuntil<0){
                        // The count is always asked for with a non-negative span; the sign of
                        // millistuntil sets since instead.
                        tiempotext = String.valueOf(CountdownFormatter.countWorkdays(tiempofuturo2, -millistuntil)[0]);
                        since = true;
                    }else {
                        tiempotext = String.valueOf(CountdownFormatter.countWorkdays(tiempofuturo2, millistuntil)[0]);
                        // A future target that no weekday step reaches is less than one, not done.
                        if (tiempotext.equals("0") && tiempofuturo.get(Calendar.DAY_OF_YEAR)!=Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
                            tiempotext = "<1";
                        }
                    }


                } else if (countdownformat.equals("Weeks")) {

                    // 604,800,000 ms per week, so 13 days gives 1 and 6 days gives 0; a zero count
                    // is then settled by day of year, as in the Days branch.
                    long countdown = millistuntil / 1000 / 60 / 60 / 24 / 7;

                    unit = context.getString(R.string.Weeks);

                    if (countdown != 0){
                        tiempotext = String.valueOf(countdown);
                    }else {
                        if (tiempofuturo.get(Calendar.DAY_OF_YEAR)!=Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
                            tiempotext = "<1";
                        }else {
                            tiempotext = "0";
                        }
                    }

                } else if (countdownformat.equals("Months")) {

                    tiempotext = "";

                    unit = context.getString(R.string.Months);

                    if (millistuntil<0){
                        // As with Workdays, the span passed is non-negative and a passed target
                        // only sets since; a zero result is then handled by the check below for
                        // both directions.
                        tiempotext = String.valueOf(CountdownFormatter.countMonths(tiempofuturo2, -millistuntil)[0]);
                        since = true;
                    }else {
                        tiempotext = String.valueOf(CountdownFormatter.countMonths(tiempofuturo2, millistuntil)[0]);
                    }

                    if (tiempotext.equals("0")){
                        if (tiempofuturo.get(Calendar.DAY_OF_YEAR)!=Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
                            tiempotext = "<1";
                        }else {
                            tiempotext = "0";
                        }
                    }


                } else if (countdownformat.equals("Years")) {

                    tiempotext = "";

                    unit = context.getString(R.string.Years);

                    // Uses the same year split as the Timer branch; since is not set in this
                    // branch, so the title switches to Since only when the text starts with a
                    // minus sign.
                    long countdown = CountdownFormatter.splitYears(tiempofuturo2)[0];

                    if (countdown != 0){

                        tiempotext = String.valueOf(countdown);

                    }else{
                        if (tiempofuturo.get(Calendar.DAY_OF_YEAR)!=Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
                            tiempotext = "<1";
                        }else {
                            tiempotext = "0";
                        }
                    }


                } else {
                    // An unknown format name shows this marker with no unit and is never counted
                    // as done.
                    unit = "";
                    tiempotext = "error:nofield";
                }




                // Only a text of exactly "0" means done. The Timer branch leaves tiempotext empty,
                // so it reaches the expired state only through its right-now window.
                if (tiempotext.equals("0")) {
                    expired = true;
                    remote.setTextViewText(R.id.update, context.getString(R.string.Done));
                    remote.setTextViewText(R.id.unit, "");
                } else if (!countdownformat.equals("Timer")){
                    // Plain counts get the unit in its own view with a leading space and a fixed
                    // text size.
                    remote.setTextViewText(R.id.update, tiempotext);
                    remote.setTextViewText(R.id.unit, " " + unit);
                    remote.setFloat(R.id.update, "setTextSize", 34);
                }else {
                    // The timer text already holds its unit letters, so the unit view is cleared
                    // and the spannable is shown at a slightly smaller size.
                    remote.setTextViewText(R.id.unit, "");

                    remote.setFloat(R.id.update, "setTextSize", 33);

                    remote.setTextViewText(R.id.update, timestring);
                }


                // Expired widgets, whether from the done check or the right-now window, get a
                // title without Until or Since.
                if (expired == false) {
                    // A minus sign from the plain-count branches, or the since flag from Timer,
                    // Workdays and Months, marks a passed target.
                    if (tiempotext.startsWith("-") || since) {

                        if (countdownformat.equals("Timer") == false){
                            // Strips the minus and rewrites the count; the Timer view keeps its
                            // spannable because its tiempotext is empty.
                            tiempotext = tiempotext.replace("-", "");
                            remote.setTextViewText(R.id.update, tiempotext);
                        }


                        // With no name, the title is the prefix and the date; with a name,
                        // mostrarfecha decides whether the date follows it.
                        if (nombre.equals("")){
                            remote.setTextViewText(R.id.titulo, context.getString(R.string.Since) + " " + fecha);
                        }else{
                            if (mostrarfecha){
                                remote.setTextViewText(R.id.titulo, context.getString(R.string.Since) + " " + nombre + " - " + fecha);
                            }else if (mostrarfecha == false){
                                remote.setTextViewText(R.id.titulo, context.getString(R.string.Since) + " " + nombre);
                            }
                        }
                    } else {
                        if (nombre.equals("")) {
                            remote.setTextViewText(R.id.titulo, context.getString(R.string.Until) + " " + fecha);
                        } else {
                            if (mostrarfecha) {
                                remote.setTextViewText(R.id.titulo, context.getString(R.string.Until) + " " + nombre + " - " + fecha);
                            } else if (mostrarfecha == false) {
                                remote.setTextViewText(R.id.titulo, context.getString(R.string.Until) + " " + nombre);
                            }
                        }
                    }
                } else {
                    // Same name and date choices as above, without a prefix.
                    if (nombre.equals("")) {
                        remote.setTextViewText(R.id.titulo, "" + fecha);
                    } else {
                        if (mostrarfecha) {
                            remote.setTextViewText(R.id.titulo, nombre + " - " + fecha);
                        } else if (mostrarfecha == false) {
                            remote.setTextViewText(R.id.titulo, "" + nombre);
                        }
                    }
                }
            }


            // Built for every widget, including one that failed to load, so a tap can still open
            // the editor.
            Intent editingwidgetintent = new Intent(context.getApplicationContext(),ImageEditingwidget.class);
            editingwidgetintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editingwidgetintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id tells the editor which settings to load; the full id array travels
            // with it too.
            editingwidgetintent.putExtra("com.alvatix.timeuntil.editwidgetid",widgetid);
            editingwidgetintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetids);
            
            // Using the widget id as request code keeps one PendingIntent per widget; intents that
            // differ only in extras would otherwise share one. FLAG_UPDATE_CURRENT refreshes the
            // extras on each run.
            PendingIntent pending = PendingIntent.getActivity(context.getApplicationContext(), widgetid, editingwidgetintent, PendingIntent.FLAG_UPDATE_CURRENT);

            remote.setOnClickPendingIntent(R.id.widgetclickreciever, pending);

            // Pushes the complete view for this id, replacing whatever the widget showed before.
            appWidgetManager.updateAppWidget(widgetid, remote);


        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The alarm is booked before any drawing, so the next minute's update is queued even if
        // this run is slow.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(context.getApplicationContext(), WidgetUpdater.class);

        // Same component and request code each time, so the alarm manager replaces the earlier
        // alarm for this PendingIntent instead of stacking a new one.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context.getApplicationContext(), 55, intent1, 0);
        Calendar calendar = Calendar.getInstance();
        // Moves to the start of the next minute: at 10:15:42.300 the alarm is set for
        // 10:16:00.300, since milliseconds are left as they are.
        calendar.set(Calendar.SECOND, 00);
        calendar.add(Calendar.MINUTE, 1);
        // From KitKat on, set may be delivered late, so setExact keeps updates near the minute
        // mark; RTC alarms do not wake a sleeping device.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingintent);
        }else{
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingintent);
        }

        // goAsync lets onReceive return while the broadcast stays open until finish is called from
        // the worker thread.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();

        Thread updateThread = new Thread(){

            public void run(){
                // Drawing runs off the main thread; finish follows only after every widget has
                // been pushed.
                WidgetUpdater.this.updateWidgets(context);
                pendingResult.finish();
            }
        };
        updateThread.start();


    }


}

/*
 * Shows date and time pickers preset to a widget's current target, and on OK stores the chosen
 * moment for that widget. onCreate reads the widget id and millis from the launching intent and
 * sets the pickers. onClick rebuilds the moment from the pickers, formats it with the Settings
 * formats, and commits both values before returning RESULT_OK.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a new target date and time for one widget, opened for result by ImageEditingwidget.
 * OK stores "futuro" (millis) and "fecha" (formatted) in the widget's preferences "widget" + id.
 */
public class ModifydateWidget extends Activity implements View.OnClickListener {
    /**
     * Widget id from the intent; it names the preferences file written in onClick.
     */
    String widgetId;
    DatePicker datePicker;
    TimePicker timePicker;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modifydatewidget);

        // A missing id extra gives null, and the file name becomes "widgetnull".
        widgetId = getIntent().getStringExtra("com.alvatix.timeuntil.widget.countdownid");
        long millis = getIntent().getLongExtra("com.alvatix.timeuntil.widget.milisegundos", 0);

        // 0 (no date yet) and -1 (missing) start the pickers at now.
        Calendar cal = Calendar.getInstance();
        if (millis > 0) cal.setTimeInMillis(millis);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        datePicker = (DatePicker) findViewById(R.id.datepickerwidget);
        timePicker = (TimePicker) findViewById(R.id.timepickerwidget);
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The 24-hour view follows the same "13:00" timeformat value that Dateformateditor uses
        // for its time pattern.
        timePicker.setIs24HourView(sp.getString("timeformat", "13:00").equals("13:00"));
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        findViewById(R.id.okdatewidget).setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        Calendar cal = Calendar.getInstance();
        // clear zeroes the milliseconds and seconds are set to 0, so the target sits exactly on
        // the chosen minute.
        cal.clear();
        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        long millis = cal.getTimeInMillis();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String fecha = Dateformateditor.formatDate(sp.getString("dateformat", "12/31/2015"),
                sp.getString("timeformat", "13:00"), millis, this);

        SharedPreferences.Editor editor = getSharedPreferences("widget" + widgetId, Context.MODE_PRIVATE).edit();
        editor.putLong("futuro", millis);
        editor.putString("fecha", fecha);
        // commit finishes before RESULT_OK, so a caller reading these values on its result sees
        // the new ones.
        editor.commit();

        setResult(RESULT_OK);
        finish();
    }
}

/*
 * Lets the user edit a home-screen countdown widget's title, display field, date visibility and
 * theme, then saves the choices and asks the widget update service to redraw. onCreate reads the
 * widget's preference file "widget<id>", migrates old colour-name themes to numeric ids and fills
 * the form and a pager of eight theme previews. A long press on the date opens ModifydateWidget,
 * and onActivityResult reloads the date it stored. The apply button calls onClick, which saves
 * through saveWidget (reading the pager page, so setupPager must already have run), triggers the
 * update service, closes the screen and shows the home screen. A stored donation flag decides
 * whether ads are loaded and the license check runs.
 */
package com.alvatix.timeuntil;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvatix.timeuntil.licensing.LicenseChecker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ImageEditingwidget extends android.support.v4.app.FragmentActivity implements View.OnClickListener
{
    EditText titleEdit;
    TextView dateText;
    Spinner fieldSpinner;
    CheckBox dateCheckBox;
    String title, dateString, bgColor;
    Boolean showDate;
    long targetMillis;
    int widgetId, themeId;
    int[] appWidgetIds;
    PreviewPagerAdapter pagerAdapter;
    LinePageIndicator previewIndicator;
    ViewPager viewPager;
    AdView adView;

    String donatePackage = "com.alvatix.tudonate";
    String offering = "Opfergabe";
    boolean donated = false;

    /**
     * ArrayAdapter.getPosition returns -1 when the name is not among the spinner's items, and that
     * index is passed straight to setSelection.
     */
    private void selectField(String field) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) fieldSpinner.getAdapter();
        int index = adapter.getPosition(field);
        fieldSpinner.setSelection(index);
    }

    /**
     * The theme id is stored 1-based: pager page 0 is saved as theme 1. The date keys "fecha" and
     * "futuro" are not written here; they are only read back in onCreate and onActivityResult.
     * The whole file, with a date ModifydateWidget stored, is then copied to WidgetUpdater's keys.
     */
    private void saveWidget(String field, String name, boolean showDate) {
        SharedPreferences.Editor miseditor = getSharedPreferences("widget" + String.valueOf(widgetId), Context.MODE_PRIVATE).edit();
        miseditor.putString("name", name);
        miseditor.putString("field", field);
        miseditor.putInt("themeid", viewPager.getCurrentItem()+1);
        miseditor.putBoolean("mostrafecha", showDate);
        miseditor.apply();
        WidgetUpdater.copyPrefsToTray("widget" + widgetId, getApplicationContext());
    }

    /**
     * Must run after themeId is final, because the initial page is themeId - 1 (theme 3 opens on
     * page 2).
     */
    private void setupPager() {
        List<Object> previews = buildPreviews();
        pagerAdapter = new PreviewPagerAdapter(ImageEditingwidget.this, getSupportFragmentManager(), previews);

        viewPager = (ViewPager) findViewById(R.id.viewpagerwidget);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(25);

        previewIndicator = (LinePageIndicator) findViewById(R.id.widgetpreviewindicator);
        previewIndicator.setViewPager(viewPager);

        // Stroke 20 and line width 40; the colours are opaque ARGB greys, the selected one darker.
        previewIndicator.setStrokeWidth(5 * 4);
        previewIndicator.setLineWidth(5 * 8);
        previewIndicator.setSelectedColor(0xff414141);
        previewIndicator.setUnselectedColor(0xff808080);

        viewPager.setCurrentItem(themeId - 1);
    }

    /**
     * Theme ids 1 to 8 become pages 0 to 7, matching the +1 and -1 conversions in saveWidget and
     * setupPager.
     */
    private List<Object> buildPreviews() {
        List<Object> previews = new ArrayList<>();

        for (int i = 1; i <=8; i++) {
            Object preview = ThemePreviewFactory.create(i);
            previews.add(preview);
        }
        return previews;
    }

    /**
     * Does nothing when widgetId is -1. Request code 747 brings the user back to onActivityResult.
     */
    final void openDatePicker() {
        if (widgetId != -1) {
            Intent configIntent = new Intent(ImageEditingwidget.this, ModifydateWidget.class);
            configIntent.putExtra("com.alvatix.timeuntil.widget.countdownid", String.valueOf(widgetId));
            configIntent.putExtra("com.alvatix.timeuntil.widget.milisegundos", targetMillis);
            startActivityForResult(configIntent, 747);
        }
    }

    //Check for License
    LicenseChecker licenseChecker;

    private void initLicense() {
        licenseChecker = new LicenseChecker(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        licenseChecker.startSetup(new LicenseCallback(this));
    }

    /**
     * Only sets the flag; onCreate skips ads and licensing on that branch instead of calling
     * loadAds and initLicense.
     */
    final void markDonated() {
        donated = true;
    }

    final void loadAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("43DBEDFF78D98F4DA6C2CA0AE4634C1B")
                .addTestDevice("FAC346E5D14E2544CACD04E83F9E1FCE")
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        SharedPreferences preferencias = getApplicationContext().getSharedPreferences("widget" + String.valueOf(widgetId), Context.MODE_PRIVATE);
        dateString = preferencias.getString("fecha", "Failed to recieve date");
        targetMillis = preferencias.getLong("futuro", -1L);
        dateText.setText(dateString + "\n (Tap and hold to edit)");
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, explicitly launches the home screen so the user lands
        // there rather than in an earlier activity.
        super.onBackPressed();
        finish();

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // A spinner with no selection falls back to "Timer", the same default onCreate uses.
        String field = fieldSpinner.getSelectedItem() == null ? null : String.valueOf(fieldSpinner.getSelectedItem());
        if (field == null) {
            field = "Timer";
        }
        title = titleEdit.getText().toString();

        saveWidget(field, title, dateCheckBox.isChecked());

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), Updatewidgetservice.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent for this service, so the
        // new one carries the current widget ids.
        PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Computes the next whole minute: at 10:15:42.300 this gives 10:16:00.000.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 1);

        // Sends the update only if more than one second remains before that minute. At 10:15:42
        // about 18 000 ms remain, so it sends; at 10:15:59.500 only 500 ms remain, so it skips.
        if ((cal.getTimeInMillis() - System.currentTimeMillis()) > 1000) {
            try {
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        finish();

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editingwidget);

        titleEdit = (EditText) findViewById(R.id.titelwidgetedit);
        dateText = (TextView) findViewById(R.id.textViewfechawidgetedit);
        fieldSpinner = (Spinner) findViewById(R.id.spinnereditingwidget);
        dateCheckBox = (CheckBox) findViewById(R.id.checkBoxdatewidgetedit);

        final Button btn_apply = (Button) findViewById(R.id.applychangeswidget);
        btn_apply.setOnClickListener(this);

        adView = (AdView) findViewById(R.id.adView3);

        //Get passed in view id
        Bundle extras = getIntent().getExtras();
        // Without extras, widgetId stays 0 and the preference file read below is "widget0".
        if (extras != null) {
            widgetId = extras.getInt("com.alvatix.timeuntil.editwidgetid");
            appWidgetIds = getIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        } else {
            Log.d("ERROR", "no view id recieved from intent bundle");
        }

        String field;

        SharedPreferences preferencias = getApplicationContext().getSharedPreferences("widget" + String.valueOf(widgetId), Context.MODE_PRIVATE);
        field = preferencias.getString("field", "Failed to recieve field");
        targetMillis = preferencias.getLong("futuro", 0L);
        title = preferencias.getString("name", "");
        dateString = preferencias.getString("fecha", "Failed to recieve date");
        bgColor = preferencias.getString("bgcolor", "error");
        showDate = preferencias.getBoolean("mostrafecha", true);
        themeId = preferencias.getInt("themeid", 1);

        titleEdit.setText(title);
        dateText.setText(dateString + "\n (Tap and hold to edit)");
        dateCheckBox.setChecked(showDate);


        // A missing field and the value "Years" both show as "Timer".
        if (field.equals("Failed to recieve field") || field.equals("Years")) {
            selectField("Timer");
        } else {
            selectField(field);
        }

        //Start legacy theme compatibility
        if (bgColor.equals("Clear Theme")) {
            preferencias.edit().putString("bgcolor", "gone").apply();
            preferencias.edit().putInt("themeid", 2).apply();
        } else if (bgColor.equals("Dark Theme")) {
            preferencias.edit().putString("bgcolor", "gone").apply();
            preferencias.edit().putInt("themeid", 3).apply();
        } else if (bgColor.equals("Material Theme")) {
            preferencias.edit().putString("bgcolor", "gone").apply();
            preferencias.edit().putInt("themeid", 1).apply();
        }
        // Reread so the pager opens on the migrated theme rather than the value loaded above.
        themeId = preferencias.getInt("themeid", 1);
        //End legacy theme compatibility

        setupPager();

        //Donation / Licensing
        preferencias = getSharedPreferences("opfer", Context.MODE_PRIVATE);
        String yesno = preferencias.getString("ofrenda", "niet");

        // Compares the stored "ofrenda" value with a constant built from literals and the offering
        // field. A match marks the user as donated; anything else, including the "niet" default,
        // loads ads and starts licensing.
        if (yesno.equals("die" + "heilige" + offering)) {
            markDonated();
        } else {
            loadAds();
            initLicense();
        }
        dateText.setOnLongClickListener(new EditDateLongClickListener(ImageEditingwidget.this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // licenseChecker is null when the donated branch ran, hence the check.
        if (licenseChecker != null) licenseChecker.dispose();
        licenseChecker = null;
    }
}

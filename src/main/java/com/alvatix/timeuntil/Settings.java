package com.alvatix.timeuntil;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Settings screen. Both the toolbar home click and the phone back button start Timer and finish
 * this activity.
 */
public class Settings extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LocaleEditor.applyLocale(getBaseContext());
        setContentView(R.layout.activity_settings);

        setSupportActionBar(findViewById(R.id.ma2_toolbar)); // sets toolbar to have the menu and everything that Toolbar does

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // displays back button

        // set custom home (toolbar) click listeners
        Toolbar toolbar = findViewById(R.id.ma2_toolbar);
        // This is the same toolbar set as the action bar above.
        SettingsClickListener clickListener = new SettingsClickListener(this);
        toolbar.setNavigationOnClickListener(clickListener);

        // display new settings fragment
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.settings_container, new SettingsFragment());
        transaction.commit();

        // handles phone back button in settings
        getOnBackPressedDispatcher().addCallback(this, new SettingsBackCallback(this, true));
    }
}

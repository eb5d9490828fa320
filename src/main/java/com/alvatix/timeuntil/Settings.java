package com.alvatix.timeuntil;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Q_2;
import androidx.fragment.app.U0_2;

/**
 * Settings screen. Both the toolbar home click and the phone back button start Timer and finish
 * this activity.
 */
public class Settings extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LocaleEditor.a(getBaseContext());
        setContentView(R.layout.activity_settings);

        setSupportActionBar(findViewById(R.id.ma2_toolbar)); // sets toolbar to have the menu and everything that Toolbar does

        z().F0(true); // displays back button

        // set custom home (toolbar) click listeners
        Toolbar toolbar = findViewById(R.id.ma2_toolbar);
        // This is the same toolbar set as the action bar above.
        SettingsClickListener clickListener = new SettingsClickListener(this);
        toolbar.s();
        toolbar.X_3.setOnClickListener(clickListener);

        // display new settings fragment
        U0_2 supportFragmentManager = F.a.b0;
        // Throws NullPointerException here if the manager is null, before any transaction is
        // built.
        supportFragmentManager.getClass();
        Q_2 aroundQManager = new Q_2(supportFragmentManager);
        aroundQManager.c(R.id.settings_container, new SettingsFragment(), null, 2);
        aroundQManager.g(false);

        // handles phone back button in settings
        b().a(this, new SettingsBackCallback(this, true));
    }
}

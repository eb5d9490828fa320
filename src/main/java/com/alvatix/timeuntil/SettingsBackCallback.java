package com.alvatix.timeuntil;

import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

/**
 * Mirrors SettingsClickListener, so the back button and the toolbar home click behave the same.
 */
class SettingsBackCallback extends OnBackPressedCallback {
    public final Settings settings;

    public SettingsBackCallback(Settings settings, boolean enabled) {
        // Settings passes true.
        super(enabled);
        this.settings = settings;
    }

    @Override
    public final void handleOnBackPressed() {
        Intent intent = new Intent(settings, Timer.class);
        settings.startActivity(intent); // start timer activity
        settings.finish(); // ends and destroys current settings activity
    }
}

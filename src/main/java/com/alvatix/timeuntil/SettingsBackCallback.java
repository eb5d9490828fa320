package com.alvatix.timeuntil;

import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

/**
 * Mirrors SettingsClickListener, so the back button and the toolbar home click behave the same.
 */
class SettingsBackCallback extends OnBackPressedCallback {
    public final Settings settings;

    public SettingsBackCallback(Settings settings, boolean z) {
        // z is the initial enabled state; Settings passes true.
        super(z);
        this.settings = settings;
    }

    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
        Settings activity = this.settings;
        Intent intent = new Intent(activity, Timer.class);
        activity.startActivity(intent); // start timer activity
        activity.finish(); // ends and destroys current settings activity
    }
}

package com.alvatix.timeuntil;

import android.content.Intent;
import android.view.View;

/**
 * Handles the toolbar home click. Finishing Settings after starting Timer keeps Settings off the
 * back stack.
 */
class SettingsClickListener implements View.OnClickListener {
    public final Settings settings;

    public SettingsClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Settings activity = this.settings;
        Intent intent = new Intent(activity, Timer.class);
        activity.startActivity(intent); // start timer activity
        activity.finish(); // ends and destroys current settings activity
    }
}

/*
 * Handles the settings toolbar's navigation click by opening the timer activity and closing
 * settings, matching what the back callback does.
 */
package com.alvatix.timeuntil;

import android.content.Intent;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
    public final Settings settings;

    public SettingsClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(settings, Timer.class);
        settings.startActivity(intent); // start timer activity
        // Finishing after starting the timer keeps settings from remaining on the back stack
        // beneath it.
        settings.finish(); // ends and destroys current settings activity
    }
}

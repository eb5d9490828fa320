/*
 * Activity that only inflates the timer layout in onCreate; it keeps no state and handles no
 * input.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher screen: shows the app's name. Settings and widget taps return here.
 */
public class Timer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer);
    }
}

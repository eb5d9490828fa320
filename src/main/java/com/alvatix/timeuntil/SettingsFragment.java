/*
 * Fragment that inflates the preferences XML resource into its preference screen, under the root
 * key the host passes in.
 */
package com.alvatix.timeuntil;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows res/xml/preferences: date format, time format, blur of new images and language.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}

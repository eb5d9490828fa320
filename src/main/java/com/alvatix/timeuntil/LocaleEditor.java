/*
 * Switches a context's resources to the language picked in Settings, or to the device language.
 */
package com.alvatix.timeuntil;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in Settings (default SharedPreferences "language") to a context's
 * resources. An empty or missing choice applies the device's own language (the system
 * configuration's locale) the same way.
 */
public class LocaleEditor {
    public static void applyLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "");
        Locale locale = language == null || language.isEmpty()
                ? Resources.getSystem().getConfiguration().locale : Locale.forLanguageTag(language);
        // Also changes the JVM default, so later locale-dependent formatting follows the choice.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy is edited and then passed in, leaving the live configuration untouched until
        // updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

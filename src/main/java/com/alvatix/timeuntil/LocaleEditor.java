package com.alvatix.timeuntil;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in Settings (default SharedPreferences "language") to a context's
 * resources. An empty or missing choice keeps the device's language untouched.
 */
public class LocaleEditor {
    public static void applyLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "");
        if (language == null || language.isEmpty()) {
            return;
        }
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

package com.drarato.patientapp.support;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives contexts whose resources speak the app's chosen language.
 */
public class LocaleHelper {

    /**
     * Returns a context whose resources use the given language code, such as "en" or "es".
     */
    public static Context setLocale(Context context, String languageCode) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(languageCode));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Wraps a base context in the stored language, for attachBaseContext.
     */
    public static Context wrapContext(Context base) {
        return setLocale(base, AppPreferences.getString(base, "selected_language_code"));
    }
}

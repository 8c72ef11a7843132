package pl.pw.btool.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the language chosen in the app, apart from the system language. No stored language means
 * the system language is used.
 */
public class LocaleHelper {

    private static final String PREFS_NAME = "btool_locale";
    private static final String SELECTED_LANGUAGE = "selected_language";

    /**
     * Wraps the base context with the stored language, for attachBaseContext. Without a stored
     * language the context is returned unchanged.
     */
    public static Context onAttach(Context context) {
        String lang = getPersistedLang(context, null);
        if (lang == null || lang.isEmpty()) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        return context.createConfigurationContext(config);
    }

    public static Locale getLocale(Context context) {
        String lang = getPersistedLang(context, null);
        if (lang == null || lang.isEmpty()) {
            return Locale.getDefault();
        }
        return new Locale(lang);
    }

    public static String getPersistedLang(Context context, String defaultLang) {
        return getPrefs(context).getString(SELECTED_LANGUAGE, defaultLang);
    }

    public static void persistLang(Context context, String lang) {
        getPrefs(context).edit().putString(SELECTED_LANGUAGE, lang).apply();
        // A new config version makes the dashboard recreate itself in the new language.
        AppConfig.getInstance(context).saveConfig();
    }

    public static void removePersistedLang(Context context) {
        getPrefs(context).edit().remove(SELECTED_LANGUAGE).apply();
        AppConfig.getInstance(context).saveConfig();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

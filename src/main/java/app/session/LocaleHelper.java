package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Locale;

/**
 * Applies the session language chosen by the launcher: it is kept in the preferences and every
 * activity wraps its base context with it.
 */
public class LocaleHelper {
    public static final String PREFERENCES = "settings";
    public static final String KEY = "language";

    // Language names that the launcher may send, mapped to their codes.
    public static final HashMap<String, String> languageMap = new HashMap<>();
    static {
        languageMap.put("english", "en");
        languageMap.put("german", "de");
        languageMap.put("french", "fr");
        languageMap.put("italian", "it");
    }

    public static void setLanguage(Context context, String language) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (language == null || language.isEmpty())
            editor.remove(KEY);
        else
            editor.putString(KEY, language);
        editor.commit();
    }

    // Returns a context whose configuration uses the saved language, or the context itself.
    public static Context wrap(Context context) {
        String language = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null);
        if (language == null)
            return context;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}

/*
 * Holds process-wide static state: the application Context, a string-keyed value store, and the
 * stored country, which lives in the private preferences file "global". It also derives language
 * strings from the default Locale. setContext must run before any preferences call, because
 * getPreferences reaches the file through the stored Context with no null check.
 */
package app.fennera.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class AppEnvironment {

    private static Context appContext = null;

    private static final GroupingMap<String, Object> cache = new GroupingMap<>();

    public static String localizedKey(String key, String fileExtension) {
        String answer;

        String lang = getLanguageTag();
        // English or an empty language tag uses the bare key; any other tag is inserted before the
        // extension. For example, key "help" with ".html" gives "help.html" for "en" and
        // "help-fr.html" for "fr".
        if (lang.equalsIgnoreCase("en") || lang.isEmpty()) {
            answer = key + fileExtension;
        } else {
            answer = key + "-" + lang + fileExtension;
        }

        return answer;
    }

    public static byte getServerIndex() {
        // Before a country is stored (the splash screen's first request) the first slot is used,
        // as for an unknown country.
        return (byte) Math.max(0, SendRequestTask.getCountryCode());
    }

    public static String getCountry() {
        return getPreferences().getString("px.app.fennera.Country", null);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * The result is the language, plus "-" and the variant when both are non-empty; an empty
     * language yields "" even if a variant is set.
     */
    public static String getLanguageTag() {
        String answer;
        Locale locale = Locale.getDefault();
        answer = locale.getLanguage();
        if (!answer.isEmpty()) {
            String variant = locale.getVariant();
            if (!variant.isEmpty()) {
                // language and variant form the language tag
                answer = answer + "-" + variant;
            }
        }
        return answer;
    }

    public static SharedPreferences getPreferences() {
        // This is the file that setCountry and getCountry use.
        return getContext().getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    public static String getStringResource(int resId) {
        String answer = "";
        if (appContext != null) {
            Context c = getContext();
            answer = c.getString(resId);
        } else {
            TppLog.reportError("Current context is null. Cannot get string resource.");
        }
        return answer;
    }

    public static String getLangCode() {
        String currentLang = getLanguageTag();
        String langCode = "en";
        // Only a bare "zh" tag maps to "zh-cn"; a Chinese locale that carries a variant, and every
        // other language, falls back to "en".
        if (currentLang.equals(Locale.CHINESE.getLanguage())) {
            // 中国
            langCode = "zh-cn";
        }

        return langCode;
    }

    public static Object getValue(String key) {
        return cache.get(key);
    }

    public static void setCountry(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("px.app.fennera.Country", value);
        // commit writes to storage before returning rather than in the background.
        editor.commit();
    }

    public static void setContext(Context c) {
        appContext = c;
    }

    public static void putValue(String key, Object value) {
        cache.put(key, value);
    }



}

/*
 * Answers language questions for translation. It gives the current language, taken from
 * languageProvider or the TPP.LANGUAGE system property, and says whether a language counts as
 * English. It also reports whether Platform has translation active, strict or logging, each false
 * when there is no Platform. It marks text with a z[...] tag and strips the #!#!# context marker
 * from keys.
 */
package app.fennera.support;

public class TranslationUtils {
    public static LanguageProvider languageProvider;
    private static final String I18N_PREFIX = "z";
    private static String cachedLanguage;
    private static boolean languageCached = false;

    public static boolean isTranslationActive() {
        final Platform platform = Platform.getInstance();
        if (platform == null)
            return false;
        else
            return platform.isTranslationActive();
    }

    public static String tagTranslation(final String result, final String language) {
        String tag = null;

        // The language is named in the tag only when it differs from the current language. With a
        // current language of en, tagTranslation("Save", "fr") gives z[fr:Save].
        if (language != null && !language.equals(TranslationUtils.getLanguage()))
            tag = language;

        return wrapTag(result, I18N_PREFIX, tag);
    }

    public static String wrapTag(final String result, final String tagClazz, final String tagSuffix) {
        String tagPrefix = tagClazz + "[";
        if (!StringUtils.isBlank(tagSuffix)) {
            tagPrefix += tagSuffix + ":";
        }

        // A key that carries context loses it before wrapping, so Save#!#!#menu with no suffix
        // becomes z[Save].
        if (StringUtils.contains(result, "#!#!#")) {
            return tagPrefix + removeContext(result) + "]";
        }
        else if (StringUtils.contains(result, "<HTML>") && StringUtils.contains(result, "</html>")) {
            String composite = StringUtils.replaceAll(result, "<HTML>", "<HTML>" + tagPrefix);
            composite = StringUtils.replaceAll(composite, "</html>", "]" + "</html>");

            return composite;
        }
        else {
            return tagPrefix + result + "]";
        }
    }

    public static String getLanguage() {
        if (languageProvider != null) {
            final String language = languageProvider.getLanguage();

            // A blank answer from the provider falls through to the system property, which
            // defaults to en.
            if (!StringUtils.isBlank(language))
                return language;
        }

        if (languageCached) {
            if (cachedLanguage == null)
                cachedLanguage = System.getProperty("TPP.LANGUAGE", "en");

            return cachedLanguage;
        }

        return System.getProperty("TPP.LANGUAGE", "en");
    }

    public static String getLanguagePrefix(final String language) {
        // Only the text before the first hyphen counts, so en-GB gives en, while fr, which has no
        // hyphen, gives null.
        final int pos = language.indexOf('-');

        if (pos > -1) {
            return language.substring(0, pos);
        }
        else
            return null;
    }

    public static boolean isTranslationLogging() {
        final Platform platform = Platform.getInstance();

        if (platform == null) {
            return false;
        }
        else {
            return platform.isTranslationLogging();
        }
    }

    public static boolean isEnglishLanguage(final String language) {
        // The prefix test is case-sensitive, so en-GB and EN count as English but EN-GB does not.
        return language.equalsIgnoreCase("en")
                || "en".equals(getLanguagePrefix(language));
    }

    public static boolean isTestingLanguage() {
        final String language = TranslationUtils.getLanguage();

        return language.equalsIgnoreCase("TESTING");
    }

    public static boolean isEnglishLocale() {
        final String language = getLanguage();

        return language.equalsIgnoreCase("en");
    }

    // Returns the text in front of the context marker.
    public static String removeContext(final String text) {
        return StringUtils.substring(text, 0, StringUtils.indexOf(text, "#!#!#"));
    }

    public static boolean isUntranslated(final String key, final String translation) {
        if (StringUtils.isBlank(key))
            return false;

        if (!isTranslationActive())
            return false;

        // A key counts as untranslated only when it is nonblank, translation is active, and the
        // translation matches the key ignoring case.
        if (!key.equalsIgnoreCase(translation))
            return false;

        return true;
    }

    public static boolean isTranslationStrict() {
        final Platform platform = Platform.getInstance();
        if (platform == null)
            return false;
        else
            return platform.isTranslationStrict();
    }

    public static boolean isNonEnglishLocale() {
        return !getLanguage().equalsIgnoreCase("en");
    }

    public static boolean isNonEnglishLanguage(final String language) {
        if (StringUtils.isBlank(language)) {
            return isNonEnglishLocale();
        }

        // Only an exact en, in any case, counts as English here, so en-GB is treated as
        // non-English, unlike in isEnglishLanguage.
        return !language.equalsIgnoreCase("en");
    }
}

package app.fennera.support;

/**
 * Supplies the current language code; a blank one means the default applies.
 */
public interface LanguageProvider {
    String getLanguage();
}

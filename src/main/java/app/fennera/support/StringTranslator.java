package app.fennera.support;

/**
 * The public entry point for translating text; Translator does the work. English needs no lookup,
 * so for "en" the text comes back as it is (unless the platform turns translation marking on).
 */
public final class StringTranslator {

    /**
     * context tells apart equal texts that translate differently; a null language means the
     * current one.
     */
    public static String translate(final String text, final String context, final String language) {
        return Translator.getTranslation(text, context, null, language);
    }
}

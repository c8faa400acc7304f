package app.fennera.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * One language's translations, read from a UTF-8 properties file whose keys are the source texts
 * (text#!#!#context for contextual ones). A key missing here is looked up in the fallback table.
 */
final class TranslationTable {
    private final File file;
    private final Properties translations = new Properties();
    private TranslationTable fallback;

    private TranslationTable(final File file) {
        this.file = file;
    }

    /**
     * Appended to the platform's name: "fr" gives "_fr.properties".
     */
    static String fileNameFor(final String language) {
        return "_" + language + ".properties";
    }

    static TranslationTable open(final File file) {
        return new TranslationTable(file);
    }

    void setFallback(final TranslationTable fallback) {
        this.fallback = fallback;
    }

    void read() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            translations.load(reader);
        }
    }

    /**
     * Null when neither this table nor its fallback has the key.
     */
    String lookup(final String key) {
        final String translation = translations.getProperty(key);
        if (translation == null && fallback != null) {
            return fallback.lookup(key);
        }
        return translation;
    }
}

package app.fennera.support;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The encoding XmlTag applies to names and values when its encryption flags are set; they are off
 * by default.
 */
public final class Cipher {

    private static final Cipher instance = new Cipher();

    public static Cipher getInstance() {
        return instance;
    }

    public String obfuscate(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String obfuscateDefault(String text) {
        return instance.obfuscate(text);
    }
}

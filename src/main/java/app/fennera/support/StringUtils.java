package app.fennera.support;

import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * String helpers of the app's screens and of the support code. The helpers from isEmpty on accept
 * null strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String singularOrPlural(String singular, String plural, long count) {
        return count == 1 ? singular : plural;
    }

    /**
     * The display form of a drug name as the server sends it; the view it is shown in does not
     * change it.
     */
    public static String tokenise(String drugName, TextView view) {
        return decode(drugName);
    }

    /**
     * The names a drug name is made of. The server sends one name per drug.
     */
    public static String[] split(String drugName) {
        return new String[] { drugName };
    }

    /**
     * The plain text of a name that may hold HTML entities.
     */
    public static String decode(String name) {
        return Html.fromHtml(name).toString();
    }

    public static boolean isEmpty(String s, boolean trim) {
        return isNullOrEmpty(trim && s != null ? s.trim() : s);
    }

    public static boolean isBlank(String s) {
        return isEmpty(s, true);
    }

    public static boolean hasContent(String s) {
        return !isBlank(s);
    }

    public static String repeat(String s, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(s);
        }
        return result.toString();
    }

    /**
     * Two uppercase hex digits per byte, no separators.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Splits at every occurrence of the literal delimiter; a null string gives an empty list.
     */
    public static ArrayList<String> splitToList(String s, String delimiter) {
        ArrayList<String> parts = new ArrayList<String>();
        if (s == null) {
            return parts;
        }
        int start = 0;
        for (int end = s.indexOf(delimiter); end >= 0; end = s.indexOf(delimiter, start)) {
            parts.add(s.substring(start, end));
            start = end + delimiter.length();
        }
        parts.add(s.substring(start));
        return parts;
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    /**
     * Replaces every occurrence of the literal target.
     */
    public static String replaceAll(String s, String target, String replacement) {
        return s == null || isNullOrEmpty(target) ? s : s.replace(target, replacement);
    }

    public static int indexOf(String s, String part) {
        return s == null || part == null ? -1 : s.indexOf(part);
    }

    /**
     * A negative end, as indexOf gives for a missing part, means the end of s.
     */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        return s.substring(start, end < 0 ? s.length() : end);
    }

    /**
     * Reads the byte order mark, if any, and resets the stream; without one the text is taken as
     * UTF-8.
     */
    public static String detectCharset(InputStream in) throws IOException {
        in.mark(2);
        int b0 = in.read();
        int b1 = in.read();
        in.reset();
        if (b0 == 0xFE && b1 == 0xFF) {
            return "UTF-16BE";
        }
        if (b0 == 0xFF && b1 == 0xFE) {
            return "UTF-16LE";
        }
        return "UTF-8";
    }

    /**
     * Makes plain text usable as a java.text.MessageFormat pattern: apostrophes are doubled so they
     * print as written, and with quoteBraces the braces are quoted so no placeholder is read.
     */
    public static String toMessageFormatPattern(String text, boolean quoteBraces) {
        if (text == null) {
            return null;
        }
        String pattern = text.replace("'", "''");
        return quoteBraces ? pattern.replace("{", "'{'").replace("}", "'}'") : pattern;
    }
}

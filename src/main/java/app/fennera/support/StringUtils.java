package app.fennera.support;

import android.text.Html;
import android.widget.TextView;

/**
 * String helpers of the app's screens.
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
}

package app.fennera.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {

    /**
     * Text the formatter cannot parse raises ParseException.
     */
    public static Date parseDate(SimpleDateFormat formatter, String text)
            throws ParseException {

        return formatter.parse(text);
    }

    /**
     * Text that is not a whole number gives dflt.
     */
    public static long parseMillis(String text, long dflt) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * ISO text as FuzzyDate.parseIso reads it, converted to the given type; null when it does not
     * parse.
     */
    public static FuzzyDate parseIso(String iso, byte type) {
        FuzzyDate date = FuzzyDate.parseIso(iso);
        return date == null ? null : FuzzyDate.convertType(type, date);
    }
}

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

        Date d = formatter.parse(text);
        return d;
    }

}

/*
 * Substitutes arguments into a template with java.text.MessageFormat after
 * StringUtils.toMessageFormatPattern converts the template. A null or empty arguments array
 * returns the template unchanged. A null element is logged and rendered as the text "null".
 */
package app.fennera.support;

import java.text.MessageFormat;

public final class MessageFormatUtils {

    public static String format(String template, Object[] arguments) {
        if (arguments == null) {
            return template;
        }
        // Passing toString() text means a plain {0} shows 1234 as "1234" rather than with locale
        // digit grouping.
        Object[] texts = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] != null) {
                texts[i] = arguments[i].toString();
            } else {
                Logger.logError("Message format with null parameter at [" + i + "]. See CR 370999.");
                texts[i] = "null";
            }
        }
        if (texts.length == 0) {
            return template;
        }
        return MessageFormat.format(StringUtils.toMessageFormatPattern(template, false), texts);
    }
}

/*
 * Recognises marked text by its wrapper, in any case, and removes the wrapper; stripMarker needs
 * text that isMarked accepts.
 */
package app.fennera.support;

/**
 * Marked text is HTML text, wrapped in &lt;html&gt;...&lt;/html&gt; (either case).
 */
final class MarkedStrings {
    private static final String OPEN = "<html>";
    private static final String CLOSE = "</html>";

    static boolean isMarked(final String text) {
        // The length check stops the two tags from overlapping, so "<html>" alone, 6 characters
        // against the 13 needed, is rejected.
        return text.length() >= OPEN.length() + CLOSE.length()
                && text.regionMatches(true, 0, OPEN, 0, OPEN.length())
                && text.regionMatches(true, text.length() - CLOSE.length(), CLOSE, 0, CLOSE.length());
    }

    static String stripMarker(final String text) {
        // For "<HTML>hi</HTML>" this keeps "hi".
        return text.substring(OPEN.length(), text.length() - CLOSE.length());
    }
}

package app.fennera.support;

import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;

/**
 * The platform's text direction heuristics as CharSequenceFilters: matches means right to left.
 * The default takes the direction of the first strong character, left to right when there is none.
 */
final class BidiConstants {
    static final CharSequenceFilter DEFAULT_HEURISTIC = wrap(TextDirectionHeuristics.FIRSTSTRONG_LTR);
    static final CharSequenceFilter RTL_HEURISTIC = wrap(TextDirectionHeuristics.RTL);
    static final CharSequenceFilter LTR_HEURISTIC = wrap(TextDirectionHeuristics.LTR);

    private static CharSequenceFilter wrap(final TextDirectionHeuristic heuristic) {
        return new CharSequenceFilter() {
            @Override
            public boolean matches(final CharSequence text, final int start, final int end) {
                return heuristic.isRtl(text, start, end - start);
            }
        };
    }
}

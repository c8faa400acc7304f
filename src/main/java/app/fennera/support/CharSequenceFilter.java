/*
 * Single-method callback that judges a CharSequence range between start and end.
 */
package app.fennera.support;

public interface CharSequenceFilter {
    boolean matches(CharSequence text, int start, int end);
}

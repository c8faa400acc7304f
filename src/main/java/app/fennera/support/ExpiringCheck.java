/*
 * Reports whether a check is enabled and how many milliseconds have elapsed.
 */
package app.fennera.support;

public interface ExpiringCheck {
    boolean isEnabled();
    long getElapsedMillis();
}

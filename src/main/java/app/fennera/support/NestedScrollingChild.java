/*
 * Lets a view report whether nested scrolling is enabled and stop a nested scroll.
 */
package app.fennera.support;

public interface NestedScrollingChild {
    boolean isNestedScrollingEnabled();

    void stopNestedScroll();
}

/*
 * Holds one integer attribute resource id as a constant.
 */
package app.fennera.support;

public final class LayoutResIds {
    public static final int cellStyleAttr;

    static {
        cellStyleAttr = 2130968577;
    }
}

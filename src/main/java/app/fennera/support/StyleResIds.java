/*
 * Holds one integer style resource id as a constant.
 */
package app.fennera.support;

public final class StyleResIds {
    public static final int styleRes;

    static {
        styleRes = 2130968736;
    }
}

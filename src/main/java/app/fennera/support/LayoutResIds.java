package app.fennera.support;

public final class LayoutResIds {
    public static final int layoutRes;

    static {
        layoutRes = 2130968577;
    }
}

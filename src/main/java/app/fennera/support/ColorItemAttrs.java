package app.fennera.support;

/**
 * Attributes read from a colour state list item, in ascending id order as obtainAttributes needs:
 * android:color, android:alpha and the app's alpha attribute, the fallback for android:alpha.
 */
final class ColorItemAttrs {
    static final int[] attrs = {android.R.attr.color, android.R.attr.alpha, ResourceIdHolder.alphaAttr};
    static final int colorIndex = 0;
    static final int alphaIndex = 1;
    static final int fallbackAlphaIndex = 2;
}

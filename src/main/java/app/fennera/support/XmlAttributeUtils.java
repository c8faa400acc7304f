/*
 * Reads typed attribute values from a TypedArray only when the raw XML element sets the attribute
 * in the Android resource namespace, and otherwise returns the given default or null. A color may
 * be a literal color or a color-state-list resource. obtainAttributes chooses themed or unthemed
 * resolution depending on whether a theme is given.
 */
package app.fennera.support;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

public class XmlAttributeUtils {
    public static boolean getBooleanAttr(final TypedArray a, final XmlPullParser parser, final String name, final int styleableRes, final boolean defaultValue) {
        // Checks the parser's current element directly, so a value supplied only by a style or
        // theme is ignored and the default is returned.
        final boolean hasAttr = hasAttribute(parser, name);

        if (!hasAttr)
            return defaultValue;
        else
            return a.getBoolean(styleableRes, defaultValue);
    }

    public static int getColorAttr(final TypedArray a, final XmlPullParser parser, final String name, final int styleableRes, final int defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);

        if (!hasAttr)
            return defaultValue;
        else
            return a.getColor(styleableRes, defaultValue);
    }

    public static ColorStateCompat getColorStateListAttr(final TypedArray a, final XmlPullParser parser, final Resources.Theme theme, final String name, final int styleableRes, final int defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);

        if (hasAttr) {
            final TypedValue value = new TypedValue();
            a.getValue(styleableRes, value);

            // A literal color such as #FF0000 becomes a single-color state list without inflating
            // any resource.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return ColorStateCompat.forColor(value.data);
            }
            else {
                // Otherwise the value is treated as a resource reference and inflated with the
                // theme; a null result falls through to the default color.
                final int resourceId = a.getResourceId(styleableRes, 0);
                final ColorStateCompat result = ColorStateCompat.inflate(a.getResources(), resourceId, theme);

                if (result != null)
                    return result;
            }
        }

        // Reached when the attribute is absent or when inflation gives null.
        return ColorStateCompat.forColor(defaultValue);
    }

    public static float getFloatAttr(final TypedArray a, final XmlPullParser parser, final String name, final int styleableRes, final float defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);

        if (!hasAttr)
            return defaultValue;
        else
            return a.getFloat(styleableRes, defaultValue);
    }

    public static int getIntAttr(final TypedArray a, final XmlPullParser parser, final String name, final int styleableRes, final int defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);

        if (!hasAttr)
            return defaultValue;
        else
            return a.getInt(styleableRes, defaultValue);
    }

    public static int getResourceIdAttr(final TypedArray a, final XmlPullParser parser, final String name, final int styleableRes, final int defaultValue) {
        final boolean hasAttr = hasAttribute(parser, name);

        if (!hasAttr)
            return defaultValue;
        else
            return a.getResourceId(styleableRes, defaultValue);
    }

    public static String getStringAttr(final TypedArray a, final XmlPullParser parser, final String name, final int styleableRes) {
        final boolean hasAttr = hasAttribute(parser, name);

        // Null, rather than a default, marks an absent string attribute.
        if (!hasAttr)
            return null;
        else
            return a.getString(styleableRes);
    }

    public static boolean hasAttribute(final XmlPullParser parser, final String name) {
        // The lookup is namespace-qualified, so only android: attributes count. A null value means
        // the element does not set the attribute.
        final String value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", name);

        return value != null;
    }

    public static TypedArray obtainAttributes(final Resources resources, final Resources.Theme theme, final AttributeSet attrs, final int[] styleableRes) {
        if (theme == null) {
            // Without a theme, theme attribute references in the values are not resolved.
            return resources.obtainAttributes(attrs, styleableRes);
        }
        else {
            // With a zero default style attribute and a zero default style resource, only the
            // attribute set and the theme supply values.
            return theme.obtainStyledAttributes(attrs, styleableRes, 0, 0);
        }
    }

    public static TypedValue peekAttrValue(final TypedArray a, final XmlPullParser parser, final String name, final int styleableRes) {
        final boolean hasAttr = hasAttribute(parser, name);

        if (!hasAttr)
            return null;
        else
            return a.peekValue(styleableRes);
    }
}

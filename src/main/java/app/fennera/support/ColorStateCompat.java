package app.fennera.support;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A colour attribute's value: a single colour or a colour state list from a resource.
 */
public final class ColorStateCompat {
    private final ColorStateList colors;

    private ColorStateCompat(final ColorStateList colors) {
        this.colors = colors;
    }

    static ColorStateCompat forColor(final int color) {
        return new ColorStateCompat(ColorStateList.valueOf(color));
    }

    /**
     * Null when the resource is not a readable colour state list.
     */
    static ColorStateCompat inflate(final Resources res, final int resId, final Resources.Theme theme) {
        try {
            return new ColorStateCompat(ColorStateListInflater.createFromXml(res, res.getXml(resId), theme));
        }
        catch (IOException | XmlPullParserException e) {
            return null;
        }
    }
}

/*
 * Builds an Android ColorStateList from a color selector XML stream. createFromXml moves the
 * parser to the first start tag, createFromXmlInner requires that tag to be a selector, and
 * inflate walks its direct item children. For each item it reads the color and alpha through
 * obtainAttributes and turns the item's other attributes into a state spec. Colors and specs go
 * into two parallel arrays indexed by colorCount, which are cut to exact length for the
 * ColorStateList constructor.
 */
package app.fennera.support;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ColorStateListInflater {

  public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme)
      throws IOException, XmlPullParserException {
    // The AttributeSet wraps the parser itself, so at each item tag it reads that item's
    // attributes.
    final AttributeSet attrs = Xml.asAttributeSet(parser);
    int type;
    // Skips text, comments and the document-start event; only a start tag or the end of the
    // document stops the loop, and reaching the end throws below.
    while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
    }
    if (type != XmlPullParser.START_TAG) {
      throw new XmlPullParserException("No start tag found");
    }
    return createFromXmlInner(r, parser, attrs, theme);
  }

  public static ColorStateList createFromXmlInner(Resources r, XmlPullParser parser, AttributeSet attrs,
      Resources.Theme theme) throws IOException, XmlPullParserException {
    final String name = parser.getName();
    if (name.equals("selector")) {
      return inflate(r, parser, attrs, theme);
    }
    throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
  }

  private static ColorStateList inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
      throws IOException, XmlPullParserException {
    // Items must sit exactly one level below the selector. The loop ends at the first end tag
    // shallower than innerDepth, which is the selector's own end tag, or at the end of the
    // document.
    final int innerDepth = parser.getDepth() + 1;
    int depth;
    int type;
    int colorCount = 0;
    // Both arrays start with room for 20 items and are passed to GrowingArrayUtils on each append,
    // and the returned arrays replace them.
    int[][] stateSpecList = new int[20][];
    int[] colorList = new int[20];
    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
        && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
      // Text, end tags, more deeply nested elements and tags other than item are ignored, so only
      // direct item children add colors.
      if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName().equals("item")) {
        continue;
      }
      int color = 0xFFFF00FF;
      float alphaMod = 1.0f;
      final TypedArray a = obtainAttributes(r, theme, attrs, ColorItemAttrs.attrs);
      // An item without a color value gets the 0xFFFF00FF default.
      color = a.getColor(ColorItemAttrs.colorIndex, 0xFFFF00FF);
      // The alphaIndex attribute wins over fallbackAlphaIndex; with neither present the factor
      // stays 1.0 and the color's own alpha is kept.
      if (a.hasValue(ColorItemAttrs.alphaIndex)) {
        alphaMod = a.getFloat(ColorItemAttrs.alphaIndex, 1.0f);
      } else if (a.hasValue(ColorItemAttrs.fallbackAlphaIndex)) {
        alphaMod = a.getFloat(ColorItemAttrs.fallbackAlphaIndex, alphaMod);
      }
      a.recycle();
      final int numAttrs = attrs.getAttributeCount();
      int[] stateSpec = new int[numAttrs];
      int i = 0;
      // Every attribute other than the color and alpha ids counts as a state. A true boolean value
      // stores its resource id, otherwise the negated id is stored, so the item matches only when
      // that state is off.
      for (int j = 0; j < numAttrs; j++) {
        final int stateResId = attrs.getAttributeNameResource(j);
        if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
            && stateResId != ResourceIdHolder.alphaAttr) {
          stateSpec[i++] = attrs.getAttributeBooleanValue(j, false) ? stateResId : -stateResId;
        }
      }
      // Cuts the spec to the i states actually filled, dropping the slots left empty by the
      // skipped color and alpha attributes.
      stateSpec = StateSet.trimStateSet(stateSpec, i);
      color = applyAlpha(color, alphaMod);
      colorList = GrowingArrayUtils.appendInt(colorList, colorCount, color);
      stateSpecList = GrowingArrayUtils.appendObject(stateSpecList, colorCount, stateSpec);
      colorCount++;
    }
    // Copies to exact length because the working arrays have spare capacity. Item order is kept,
    // and ColorStateList picks the first spec that matches.
    int[] colors = new int[colorCount];
    int[][] stateSpecs = new int[colorCount][];
    System.arraycopy(colorList, 0, colors, 0, colorCount);
    System.arraycopy(stateSpecList, 0, stateSpecs, 0, colorCount);
    return new ColorStateList(stateSpecs, colors);
  }

  private static int applyAlpha(int color, float alphaMod) {
    int srcA = Color.alpha(color);
    // Scales the existing alpha: color 0x80FF0000 (alpha 128) with alphaMod 0.5 gives round(64.0)
    // = 64, so the result is 0x40FF0000 with the low 24 RGB bits unchanged.
    int dstA = Math.round(srcA * alphaMod);
    return (color & 0xFFFFFF) | (dstA << 24);
  }

  private static TypedArray obtainAttributes(Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
    // With a theme, theme attribute references in an item can be resolved; without one, the values
    // are read from the resources alone.
    if (theme == null) {
      return res.obtainAttributes(set, attrs);
    }
    return theme.obtainStyledAttributes(set, attrs, 0, 0);
  }
}

/*
 * Models one XML element as a tree node with a name, a text value, ordered attributes and child
 * tags. Names, and values when both switches are on, can be encoded on the way in through a shared
 * Cipher, so stored text may differ from what callers passed. Typed getters parse attribute
 * strings and fall back to a caller default on missing or bad input, and readDate adds parsing of
 * dates plus optional server-time metadata kept in sibling attributes. addChild and setParent link
 * the tree, and dump walks it recursively for toString.
 */
package app.fennera.support;

import com.google.j2objc.annotations.Weak;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class XmlTag {

  /**
   * Values are encoded only when this and encryptionEnabled are both true.
   */
  private static boolean encryptValues = false;

  //Enables encoding of tag and attribute names; values are only encoded when encryptValues is set as well.
  public static boolean encryptionEnabled = false;

  public static boolean logParentChanges = true;

  private static final Cipher cipher = Cipher.getInstance();

  //XML tag name
  private String tagName = "";

  //Value of the tag, encoded by setValue() when value encryption is on
  private String value = "";

  //Set when the tag was converted from one holding several values
  private boolean hasMultipleValues = false;

  @Weak
  private XmlTag parent = null;

  //List of attributes.
  private HashMap<String, String> attributes = new LinkedHashMap<String, String>();

  //List of child tags
  private StringList<XmlTag> children = new StringList<XmlTag>();

  public XmlTag(String tagName) {
    // The stored name is the encoded form when encryption is on, and getChildrenByTag compares
    // against that stored form.
    this.tagName = encodeName(tagName);
  }

  private static String encodeName(String name) {
    return encryptionEnabled ? encodeWith(name, null) : name;
  }

  //Strings longer than this are left unencoded
  public static int maxLength = 100;

  static {
    new ThreadLocal<LongValueMap<String>>();
    new ThreadLocal<LongValueMap<String>>() {
      @Override
      protected LongValueMap<String> initialValue() {
          return new LongValueMap<String>();
      }
    };
  }



  /**
   * A null input returns null; strings over maxLength are returned as is, e.g. with maxLength 100
   * a 101-character string is kept unchanged.
   */
  private static String encodeWith(String str, Cipher cipher) {
    if (str == null) {
      return null;
    }
    if (str.length() > maxLength) {
      return str;
    }
    String obfuscated = "";
    if (cipher != null) {
      obfuscated = cipher.obfuscate(str);
    } else {
      obfuscated = Cipher.obfuscateDefault(str);
    }
    return obfuscated;
  }

  private static String encodeValue(String val) {
    return encryptionEnabled && encryptValues ? encodeWith(val, cipher) : val;
  }

  /**
   * Tries a millisecond parse first with -1 as the failure sentinel, then falls back to the ISO
   * parser when the string is ISO or that parse failed.
   */
  private FuzzyDate readDate(String attribute, byte precision) {
    String dateStr = this.getRawAttribute(attribute);
    if (StringUtils.isNullOrEmpty(dateStr)) {
      return null;
    }
    FuzzyDate fuzzyDate = null;

    if (!FuzzyDate.isIsoString(dateStr)) {
      long time = DateParser.parseMillis(dateStr, -1);
      if (time != -1) {
        if (precision == 0) {
          fuzzyDate = FuzzyDate.fromMillis(precision, time);
        } else {
          fuzzyDate = new FuzzyDate(precision, new Date(time));
        }
      }
    }
    if (fuzzyDate == null) {
      fuzzyDate = DateParser.parseIso(dateStr, precision);
    }
    applyMetadata(attribute, fuzzyDate);
    return fuzzyDate;
  }

  private void applyMetadata(String attribute, FuzzyDate fuzzyDate) {
    // Metadata is applied only when the adjustment time exists; for attribute "start" it reads
    // "start_TimeForAdjustment", "start_CreationTime" and "start_DateTimeType".
    long accurateNow = this.getLongAttribute(attribute + "_TimeForAdjustment", Long.MIN_VALUE);
    if (accurateNow != Long.MIN_VALUE) {
      fuzzyDate.setServerTime(accurateNow);

      long creationTime = this.getLongAttribute(attribute + "_CreationTime", Long.MIN_VALUE);
      fuzzyDate.setCreationTime(creationTime);

      byte type = this.getByteAttribute(attribute + "_DateTimeType", (byte) 0);

      fuzzyDate.setType(type);
    }
  }

  //returns something like: TAG_NAME@identityHashCode
  private String describe() {
    return this.tagName + "@" + System.identityHashCode(this);
  }
  
  public void setAttribute(String name, String value) {
    setAttributeIfChanged(name, value, null);
  }

  public boolean setAttributeIfChanged(String name, String value, String existingValue) {
    // Returns false only when a non-null existing value equals the new one; a null value is warned
    // about but still stored, and a repeated name overwrites its entry while keeping its first
    // insertion position.
    if (existingValue != null && existingValue.equals(value)) {
      return false;
    } else {
      if (value == null) {
        String notice = "Trying to add null for attribute: " + name;
        Logger.warn(notice);
      }
      String encName = encodeName(name);
      String encVal = encodeValue(value);
      attributes.put(encName, encVal);
      return true;
    }
  }

  /**
   * The child is appended before its parent link is set, so setParent can warn if it already had
   * another parent.
   */
  public void addChild(XmlTag tag) {
    this.children.add(tag);
    tag.setParent(this);
  }

  @Deprecated
  public String getRawAttribute(String name) {
    return this.attributes.get(name);
  }

  /**
   * Out-of-range text falls back too: "300" throws NumberFormatException in Byte.valueOf and
   * returns defaultValue.
   */
  public byte getByteAttribute(String name, byte defaultValue) {
    String val = getStringAttribute(name);
    if (StringUtils.isNullOrEmpty(val)) {
      return defaultValue;
    }

    try {
      return Byte.valueOf(val);
    } catch (NumberFormatException nfe) {
      return defaultValue;
    }
  }

  @Deprecated
  public FuzzyDate getDate(String attribute) {
    return readDate(attribute, (byte) 0);
  }

  public FuzzyDate getDateOrDefault(String attribute, FuzzyDate defaultValue) {
    FuzzyDate date = getDate(attribute);
    return date == null ? defaultValue : date;
  }

  public float getFloatAttribute(String name, float defaultValue) {
    String s = getStringAttribute(name);
    if (!StringUtils.hasContent(s)) {
      return defaultValue;
    }

    try {
      return Float.valueOf(s);
    } catch (NumberFormatException nfe) {
      return defaultValue;
    }
  }

  /**
   * Reads through getRawAttribute, so a missing attribute is null and, like "", yields
   * defaultValue.
   */
  public long getLongAttribute(String name, long defaultValue) {
    String s = this.getRawAttribute(name);
    if (StringUtils.isNullOrEmpty(s)) {
      return defaultValue;
    }

    try {
      return Long.valueOf(s);
    } catch (NumberFormatException nfe) {
      return defaultValue;
    }
  }

  @Deprecated
  public String getStringAttribute(String name) {
    // Missing attributes read as "" here, unlike getRawAttribute, which returns null.
    String s = this.attributes.get(name);
    return s == null ? "" : s;
  }

  public StringList<XmlTag> getChildren() {
    return this.children;
  }

  public StringList<XmlTag> getChildrenByTag(String tagName) {
    StringList<XmlTag> subList = new StringList<XmlTag>();
    for (int i = 0; i < this.children.size(); i++) {
      XmlTag tag = this.children.get(i);
      // Matches against the children's stored names, which are encoded when encryption is on.
      if (tag.getTagName().equals(tagName)) {
        subList.add(tag);
      }
    }
    return subList;
  }

  public String getTagName() {
    return tagName;
  }

  public XmlTag getChildByTag(String tagName) {
    StringList<XmlTag> subList = getChildrenByTag(tagName);
    // Two or more matches count as ambiguous and return null, the same result as no match, so
    // callers cannot tell the cases apart without the log.
    if (subList.size() > 1) {
      Logger.warn("More than one child for tagName '" + tagName + " '");
      return null;
    }
    else if (subList.size() > 0) {
      return subList.first();
    }
    else {
      return null;
    }
  }

  @Override
  public String toString() {
    return dump(0);
  }

  public String getValue() {
    // Only warns; the single stored value is still returned.
    if (this.hasMultipleValues) {
      String notice = "This UDK PxXmlTag has been converted from a PDK PxXmlTag that has multiple values in its values vector. " +
        "getValue() will only return the first value in the vector so will be missing information.";
      Logger.warn(notice);
    }
    return value;
  }

  public void setParent(XmlTag parent) {
    if (logParentChanges) {
      // Warns only when replacing one non-null parent with a different one; clearing it or setting
      // the same parent is silent.
      if (this.parent != null && parent != null && this.parent != parent) {
        String warning = "Setting parent on tag " + this.describe() + " - existing parent: " + this.parent.describe() + ", new parent: " + parent.describe();
        Logger.warn(warning);
      }
    }
    this.parent = parent;
  }

  public void setValue(String value) {
    this.value = encodeValue(value);
  }

  /**
   * Each level indents two more spaces: a root "a" with value "x" and child "b" gives "a val: x\n
   * b\n".
   */
  public String dump(int depth) {
    StringBuilder str = new StringBuilder();
    str.append(StringUtils.repeat(" ", depth) + getTagName());
    if (!StringUtils.isNullOrEmpty(getValue())) {
      str.append(" val: " + getValue());
    }
    str.append("\n");

    ArrayList<XmlTag> children = getChildren();
    if (children != null) {
      for (int j = 0; j < children.size(); j++) {
        XmlTag childTag = children.get(j);
        str.append(childTag.dump(depth + 2));
      }
    }
    return str.toString();
  }
}

/*
 * Holds one element of a parsed reply as a tree: addChild links each child back to its parent, and
 * every lookup walks only the direct children. Named values prefer an attribute over a child's
 * text. The typed getters build on getString and turn bad input into false, 0 or null instead of
 * throwing. The tree can be written back out as XML text or an XmlTag, or sent through a Parcel,
 * where writeToParcel and CREATOR walk it depth first in the same field order.
 */
package app.fennera.support;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of a server reply, as built by XmlTreeParser: tag name, own text, attributes in
 * document order, child elements and the parent.
 *
 * A named value is the attribute of that name, else the text of the first child element of that
 * name, else null.
 */
public class ResponseData implements Parcelable {

    private final String tagName;
    /**
     * Starts as an empty string rather than null, so an element without text gives "" from getText
     * and getChildValues.
     */
    private String text = "";
    /**
     * Insertion order is kept, and toXml, getXmlTag and writeToParcel reproduce it; setting an
     * existing name again replaces the value but keeps its first position.
     */
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    private final ItemList<ResponseData> children = new ItemList<ResponseData>();
    /**
     * Set only by addChild, so a root element keeps null here.
     */
    private ResponseData parent;

    public ResponseData(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public boolean hasTagName(String name) {
        return tagName.equals(name);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ResponseData getParent() {
        return parent;
    }

    public void addChild(ResponseData child) {
        // The back link is set here, so parents are restored for trees rebuilt by CREATOR too,
        // which never writes them.
        children.add(child);
        child.parent = this;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public boolean getBooleanAttribute(String name) {
        // Only "true" in any letter case counts; a missing attribute gives null, which
        // equalsIgnoreCase treats as false.
        return "true".equalsIgnoreCase(getAttribute(name));
    }

    public String getString(String name) {
        // containsKey is checked rather than a null from get, so an attribute stored with a null
        // value still shadows a child of the same name and the result is null.
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        }
        // Only the first direct child with that tag is read; grandchildren are not searched.
        ResponseData child = getChildByTag(name);
        return child == null ? null : child.getText();
    }

    public boolean getBoolean(String name) {
        return "true".equalsIgnoreCase(getString(name));
    }

    public int getInt(String name) {
        try {
            // parseInt(null) throws NumberFormatException, so a missing value also gives 0, as do
            // surrounding spaces or a value past int range such as "3000000000".
            return Integer.parseInt(getString(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getMessage() {
        return getString("Message");
    }

    /**
     * ISO text as FuzzyDate.parseIso reads it, other text as epoch milliseconds; null when the
     * value is missing or does not parse.
     */
    public FuzzyDate getFuzzyDate(String name) {
        String value = getString(name);
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        if (!FuzzyDate.isIsoString(value)) {
            // -1 is the default passed for text that does not parse, and it is turned into null
            // here.
            long time = DateParser.parseMillis(value, -1);
            return time == -1 ? null : FuzzyDate.ofTimeMillis(time);
        }
        return FuzzyDate.parseIso(value);
    }

    public String getFormattedDate(String name, String pattern) {
        FuzzyDate date = getFuzzyDate(name);
        // A missing or unparsable date gives "" rather than null; the SimpleDateFormat is made on
        // each call with the default locale.
        return date == null ? "" : date.formatWith(new SimpleDateFormat(pattern));
    }

    public byte[] getBytes() {
        // An empty text decodes to an empty array; malformed Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }

    public boolean hasElement(String name) {
        return getChildByTag(name) != null;
    }

    public ItemList<ResponseData> getChildren() {
        return children;
    }

    public ItemList<ResponseData> getChildrenByTag(String name) {
        // A fresh list each call, so changing it leaves the tree unchanged; it is empty when no
        // child matches.
        ItemList<ResponseData> result = new ItemList<ResponseData>();
        for (ResponseData child : children) {
            if (child.hasTagName(name)) {
                result.add(child);
            }
        }
        return result;
    }

    public ResponseData getChildByTag(String name) {
        for (ResponseData child : children) {
            if (child.hasTagName(name)) {
                return child;
            }
        }
        return null;
    }

    public ResponseData getAddressElement() {
        return getChildByTag("Address");
    }

    public HashMap<String, String> getChildValues() {
        HashMap<String, String> values = new HashMap<String, String>();
        for (ResponseData child : children) {
            // Keyed by tag name, so with repeated tags the later child's text overwrites the
            // earlier one; attributes and grandchildren are left out.
            values.put(child.tagName, child.text);
        }
        return values;
    }

    /**
     * The named value of every child tagged childTag, in document order.
     */
    public ItemList<String> getValues(String valueName, String childTag) {
        ItemList<String> values = new ItemList<String>();
        for (ResponseData child : getChildrenByTag(childTag)) {
            // A child without the value adds null, which keeps the list aligned with the matching
            // children.
            values.add(child.getString(valueName));
        }
        return values;
    }

    public XmlTag getXmlTag() {
        XmlTag tag = new XmlTag(tagName);
        tag.setValue(text);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            tag.setAttribute(attribute.getKey(), attribute.getValue());
        }
        for (ResponseData child : children) {
            // Copies the whole subtree recursively; the parent is not part of the copy.
            tag.addChild(child.getXmlTag());
        }
        return tag;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<").append(tagName);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        // Own text is written before all children, and an element without content prints as
        // <Tag></Tag>, never in self-closing form.
        xml.append('>').append(escape(text));
        for (ResponseData child : children) {
            xml.append(child.toXml());
        }
        return xml.append("</").append(tagName).append('>').toString();
    }

    private static String escape(String s) {
        // "&" is replaced first, so the "&" of entities made by the later replacements is not
        // escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return toXml();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR exactly.
        out.writeString(tagName);
        out.writeString(text);
        // Each count comes before its entries so the reader knows how many pairs or subtrees
        // follow.
        out.writeInt(attributes.size());
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.writeString(attribute.getKey());
            out.writeString(attribute.getValue());
        }
        out.writeInt(children.size());
        for (ResponseData child : children) {
            // Each child's whole subtree is written before its next sibling, so recursion depth
            // equals tree depth.
            child.writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<ResponseData> CREATOR = new Parcelable.Creator<ResponseData>() {
        @Override
        public ResponseData createFromParcel(Parcel in) {
            ResponseData data = new ResponseData(in.readString());
            data.text = in.readString();
            for (int i = in.readInt(); i > 0; i--) {
                data.setAttribute(in.readString(), in.readString());
            }
            for (int i = in.readInt(); i > 0; i--) {
                // Reads the child subtree recursively, and addChild sets the parent link again.
                data.addChild(createFromParcel(in));
            }
            return data;
        }

        @Override
        public ResponseData[] newArray(int size) {
            return new ResponseData[size];
        }
    };
}

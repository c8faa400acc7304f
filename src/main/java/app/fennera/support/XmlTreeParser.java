/*
 * Builds a ResponseData tree from an XML string with SAX, this object serving as content handler
 * and entity resolver. parse resets the per-run fields; the element callbacks then keep a
 * current-element pointer and a text buffer, and the first element opened becomes the root that
 * parse returns. Any failure, including a mismatched end tag, is logged and yields null. Parse
 * state lives in fields, so one instance must not parse two documents at once.
 */
package app.fennera.support;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTreeParser extends DefaultHandler {

    /**
     * Collects character data since the last tag event; it is flushed into the current element at
     * each start and end tag.
     */
    private StringBuilder textBuffer = new StringBuilder();

    private ResponseData rootElement = null;
    private ResponseData currentElement = null;

    public ResponseData parse(String xml) {
        ResponseData resultElement = null;
        // A second parse on this instance starts from a clean state.
        rootElement = null;
        currentElement = null;
        textBuffer.setLength(0);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            spf.setNamespaceAware(false);
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(this);
            xr.setEntityResolver(this);

            StringReader sr = new StringReader(xml);
            InputSource inputSource = new InputSource(sr);
            xr.parse(inputSource);
            resultElement = rootElement;
        } catch (Throwable t) {
            TppLog.logMessage("Failed to parse " + xml);
            TppLog.logException(t);
        }
        return resultElement;
    }

    // External entities are never loaded; they resolve to empty content.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }


    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void startElement(
            String namespace,
            String localName,
            String qName,
            Attributes attributes) {

        ResponseData element = new ResponseData(qName);
        if (currentElement != null) {
            // Text seen before a child's start tag is appended to the parent's text before
            // descending into the child.
            String txt = textBuffer.toString();
            textBuffer.setLength(0);
            currentElement.setText(currentElement.getText() + txt);

            currentElement.addChild(element);
            currentElement = element;
        } else {
            currentElement = element;
        }

        if (rootElement == null) {
            rootElement = element;
        }

        // Attributes are keyed by their qualified name as written.
        int len = attributes.getLength();
        for (int i = 0; i < len; i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            currentElement.setAttribute(name, value);
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }


    @Override
    public void endElement(String namespace, String name, String qname)
            throws SAXException {

        String txt = textBuffer.toString();
        textBuffer.setLength(0);

        // Text that comes right before the end tag is added to the element being closed.
        String prevText = currentElement.getText();
        currentElement.setText(prevText + txt);

        String currName = currentElement.getTagName();

        // A closing name that differs from the open element aborts the parse; parse catches the
        // exception, logs it and returns null.
        if (!currName.equals(qname)) {
            throw new SAXException("Ending element with differnt tag name: " + qname + " to expected: " + currName);
        }

        // Moving up to the parent makes later text and tags apply to it.
        currentElement = currentElement.getParent();
    }

}

/*
 * Part of the server stand-in (see StandInServer): one form POST, its session, and the helpers
 * endpoints use to read the data and build the reply.
 */
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class Request
{
    /** Thrown by {@link #session()} users that need a signed-in patient; the reply is LoggedOut. */
    static final class NotLoggedIn extends RuntimeException {}

    public final StandInServer server;
    /** The posted form values by name, in the order sent (a name may be sent several times). */
    public final Map<String, List<String>> form;
    private Session session;
    String newCookie;


    Request(StandInServer server, Map<String, List<String>> form, Session session)
    {
        this.server = server;
        this.form = form;
        this.session = session;
    }


    /** The (first) form value, or "" when it was not sent. */
    public String get(String name)
    {
        return all(name).isEmpty() ? "" : all(name).get(0);
    }


    /** Every value sent under the name, in order. */
    public List<String> all(String name)
    {
        return form.getOrDefault(name, List.of());
    }


    /** The session named by the request's cookie, or null. */
    public Session session()
    {
        return session;
    }


    /** Starts a session for the account; the reply sets its cookie. */
    public Session startSession(Element account)
    {
        if (session != null)
        {
            server.endSession(session);
        }
        session = server.newSession(account);
        newCookie = session.id;
        return session;
    }


    public void endSession()
    {
        if (session != null)
        {
            server.endSession(session);
            session = null;
        }
    }


    /** The signed-in session's patient; without one the request is answered with LoggedOut. */
    public Element patient()
    {
        if (session == null || session.patient == null)
        {
            throw new NotLoggedIn();
        }
        return session.patient;
    }


    /** The data element with the tag that belongs to the signed-in patient, or null. */
    public Element patientElement(String tag)
    {
        return find(server.data(), tag, "patient", patient().getAttribute("UniqueId"));
    }


    /** A new reply document; its root tag is the reply type. */
    public Element reply(String rootTag) throws ParserConfigurationException
    {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(rootTag);
        document.appendChild(root);
        return root;
    }


    /** An Error reply with its Message. */
    public Element error(String message) throws ParserConfigurationException
    {
        Element reply = reply("Error");
        add(reply, "Message", message);
        return reply;
    }


    public static Element add(Element parent, String tag)
    {
        Element child = parent.getOwnerDocument().createElement(tag);
        parent.appendChild(child);
        return child;
    }


    public static Element add(Element parent, String tag, String text)
    {
        Element child = add(parent, tag);
        child.setTextContent(text);
        return child;
    }


    /** Appends a deep copy of an element of the data (or of any document) to the reply. */
    public static Element copy(Element parent, Element source)
    {
        return (Element) parent.appendChild(parent.getOwnerDocument().importNode(source, true));
    }


    /** The direct children with the tag, in document order. */
    public static List<Element> children(Element parent, String tag)
    {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag))
            {
                found.add((Element) node);
            }
        }
        return found;
    }


    /** The first direct child with the tag, or null. */
    public static Element child(Element parent, String tag)
    {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }


    /** The first direct child with the tag whose attribute has the value, or null. */
    public static Element find(Element parent, String tag, String attribute, String value)
    {
        return find(children(parent, tag), attribute, value);
    }


    /** The first element whose attribute has the value, or null. */
    public static Element find(List<Element> elements, String attribute, String value)
    {
        for (Element element : elements)
        {
            if (element.getAttribute(attribute).equals(value))
            {
                return element;
            }
        }
        return null;
    }


    /** The prefix and one more than the highest number among the ids of that tag below the root. */
    public static String nextId(Element root, String tag, String attribute, String prefix)
    {
        NodeList elements = root.getElementsByTagName(tag);
        int highest = 0;
        for (int i = 0; i < elements.getLength(); i++)
        {
            String id = ((Element) elements.item(i)).getAttribute(attribute);
            if (id.startsWith(prefix) && id.substring(prefix.length()).matches("[0-9]+"))
            {
                highest = Math.max(highest, Integer.parseInt(id.substring(prefix.length())));
            }
        }
        return prefix + (highest + 1);
    }
}

/*
 * Stand-in for the app's own server, which cannot be had here. A small HTTPS server on localhost
 * (the JDK's com.sun.net.httpserver) with one form-POST endpoint per R.string.url_* path. Each reply
 * is an XML document whose root tag is the reply type; it is computed from data.xml, which is
 * loaded at start and changed in memory as requests arrive.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class StandInServer
{
    /** The port the app's fennera_urls point at. */
    public static final int PORT = 18443;

    private static StandInServer running;

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private Document data;


    public interface Endpoint
    {
        /** Returns the root element of the reply, made with {@link Request#reply(String)}. */
        Element handle(Request request) throws Exception;
    }


    /**
     * Starts the server once per process and loads a fresh copy of the data, dropping all
     * sessions, so every caller begins from the data file.
     */
    public static synchronized StandInServer start() throws Exception
    {
        if (running == null)
        {
            running = new StandInServer();
            running.listen();
        }
        running.reset();
        return running;
    }


    /** The running server, with its data as the requests so far have left it (start() reloads it). */
    public static synchronized StandInServer running()
    {
        return running;
    }


    private StandInServer()
    {
        AuthEndpoints.register(this);
        DrawerEndpoints.register(this);
        MessageEndpoints.register(this);
        AppointmentEndpoints.register(this);
        PrescriptionEndpoints.register(this);
        RecordEndpoints.register(this);
        ResultEndpoints.register(this);
        NumericEndpoints.register(this);
    }


    /** Registers the endpoint for a url_* path (the string's value, without the base URL). */
    void register(String path, Endpoint endpoint)
    {
        endpoints.put("/" + path, endpoint);
    }


    public synchronized void reset() throws Exception
    {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.xml"))
        {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        sessions.clear();
    }


    /** The loaded data's root element; endpoints read and change it. */
    public Element data()
    {
        return data.getDocumentElement();
    }


    Session newSession(Element account)
    {
        Session session = new Session(UUID.randomUUID().toString(), account);
        sessions.put(session.id, session);
        return session;
    }


    void endSession(Session session)
    {
        sessions.remove(session.id);
    }


    private void listen() throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("standin.p12"))
        {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
    }


    private void exchange(HttpExchange exchange) throws java.io.IOException
    {
        try
        {
            Endpoint endpoint = endpoints.get(exchange.getRequestURI().getPath());
            if (endpoint == null || !"POST".equals(exchange.getRequestMethod()))
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Request request;
            Element reply;
            synchronized (this)
            {
                request = new Request(this, readForm(exchange.getRequestBody()), session(exchange));
                try
                {
                    reply = endpoint.handle(request);
                }
                catch (Request.NotLoggedIn e)
                {
                    reply = request.reply("LoggedOut");
                    Request.add(reply, "Message", "Your session has ended. Please log in again.");
                }
            }
            if (request.newCookie != null)
            {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + request.newCookie + "; Path=/");
            }
            byte[] body = serialise(reply.getOwnerDocument());
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            exchange.close();
        }
    }


    private Session session(HttpExchange exchange)
    {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for (String cookie : header.split(";"))
            {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1]))
                {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }


    private static Map<String, List<String>> readForm(InputStream in) throws java.io.IOException
    {
        Map<String, List<String>> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            if (!pair.isEmpty())
            {
                String[] parts = pair.split("=", 2);
                form.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }


    private static byte[] serialise(Document document) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }
}

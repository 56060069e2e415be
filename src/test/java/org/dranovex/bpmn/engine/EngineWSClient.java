package org.dranovex.bpmn.engine;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SOAP 1.1 client of the tests (EngineWS and the endpoints): posts document/literal wrapped
 * envelopes the way a client of EngineWS or of an endpoint would, and reads the response wrapper.
 * Map values travel as JAXB writes them, an entry with a key and a value with its xsi:type.
 */
public final class EngineWSClient {

    public static final String ENGINE_NS = "http://ws.engine.bpmn.dranovex.org/";
    public static final String ENDPOINT_NS = "http://endpoint.engine.bpmn.dranovex.org/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * One client for all calls; its connection pool is shared across tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** A map value: its xsi:type without prefix (e.g. "long") and its text. */
    public record Value(String type, String text) {
        public long asLong() {
            return Long.parseLong(text);
        }

        public byte[] asBytes() {
            return Base64.getDecoder().decode(text);
        }
    }

    private final String url;
    private final String namespace;

    public EngineWSClient(String url, String namespace) {
        this.url = url;
        this.namespace = namespace;
    }

    /** Calls the operation with the given parameter elements and returns the response wrapper. */
    public Element call(String operation, String... parameters) throws Exception {
        // The parameters stay unqualified inside the wrapper; the xs prefix is declared so that
        // xsi:type="xs:long" resolves.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\"><S:Body>"
                + "<o:" + operation + " xmlns:o=\"" + namespace + "\">" + String.join("", parameters)
                + "</o:" + operation + "></S:Body></S:Envelope>";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body()));
        // The HTTP status is not checked; a fault is found by any Fault element, in any namespace.
        NodeList faults = document.getElementsByTagNameNS("*", "Fault");
        if (faults.getLength() > 0) {
            fail(operation + " failed: " + faults.item(0).getTextContent());
        }
        Element body = (Element) document.getElementsByTagNameNS("*", "Body").item(0);
        // The first element child of Body is the response wrapper; an empty Body throws here.
        return children(body, null).get(0);
    }

    /** The parameter element argN of a wrapped call; null gives no element (a null argument). */
    public static String arg(int index, Object value) {
        // An omitted element is unmarshalled as null, which is how a null argument travels.
        return value == null ? "" : element("arg" + index, value);
    }

    public static String element(String name, Object value) {
        // byte[] goes as base64, as xs:base64Binary expects; anything else goes as its
        // String.valueOf text.
        String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value)
                : escape(String.valueOf(value));
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /** The parameter element argN holding a map. */
    public static String mapArg(int index, Map<String, Value> map) {
        StringBuilder xml = new StringBuilder("<arg" + index + ">");
        map.forEach((key, value) -> {
            xml.append("<entry><key>").append(escape(key)).append("</key>");
            // A null value is sent as an entry with only a key, and maps() reads it back as null.
            if (value != null) {
                xml.append("<value xsi:type=\"xs:").append(value.type()).append("\">").append(escape(value.text()))
                        .append("</value>");
            }
            xml.append("</entry>");
        });
        return xml.append("</arg" + index + ">").toString();
    }

    /** A map value from a Java value. */
    public static Value value(Object value) {
        if (value instanceof Long) {
            return new Value("long", value.toString());
        } else if (value instanceof Integer) {
            return new Value("int", value.toString());
        } else if (value instanceof byte[]) {
            return new Value("base64Binary", Base64.getEncoder().encodeToString((byte[]) value));
        }
        return new Value("string", value.toString());
    }

    /** The text of the first result element of that name, or null when there is none. */
    public static String text(Element response, String name) {
        List<Element> results = children(response, name);
        return results.isEmpty() ? null : results.get(0).getTextContent();
    }

    public static List<String> texts(Element response, String name) {
        List<String> texts = new ArrayList<String>();
        for (Element result : children(response, name)) {
            texts.add(result.getTextContent());
        }
        return texts;
    }

    /** The maps of the result elements of that name (a List of SoapMap or a single Map). */
    public static List<Map<String, Value>> maps(Element response, String name) {
        List<Map<String, Value>> maps = new ArrayList<Map<String, Value>>();
        for (Element result : children(response, name)) {
            Map<String, Value> map = new LinkedHashMap<String, Value>();
            // Finds entry elements at any depth below the result, not only its direct children.
            NodeList entries = result.getElementsByTagNameNS("*", "entry");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                String key = children(entry, "key").get(0).getTextContent();
                List<Element> values = children(entry, "value");
                if (values.isEmpty()) {
                    map.put(key, null);
                } else {
                    String type = values.get(0).getAttributeNS(XSI, "type");
                    // Drops the prefix: "xs:long" gives "long"; with no colon, indexOf is -1 and
                    // the whole type is kept.
                    map.put(key, new Value(type.substring(type.indexOf(':') + 1), values.get(0).getTextContent()));
                }
            }
            maps.add(map);
        }
        return maps;
    }

    /**
     * A null name takes every element child; text and whitespace nodes are skipped.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> children = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
                children.add((Element) child);
            }
        }
        return children;
    }

    private static String escape(String text) {
        // & is replaced first, so the entities added for < and > are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

package org.dranovex.model.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.xsd.XSDModelUtils;
import org.dranovex.model.xsd.elements.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * XMLModelUtils: parsing, writing and navigating DOM documents.
 */
public class XMLModelUtils {

    /**
     * Namespace awareness gives parsed nodes local names and namespace URIs. getLocalName and
     * isSchema fall back when these are null.
     */
    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * Returns null when the string does not parse.
     */
    public static Document parseXml(String xml) {
        // A null string gives null without parsing.
        if (xml == null) {
            return null;
        }
        // A byte stream is read in the encoding the document declares, so the string should
        // declare UTF-8 or no encoding.
        return parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns null when the stream does not parse.
     */
    public static Document parseXml(InputStream in) {
        try {
            DocumentBuilder builder = newBuilder();
            // With no handler set, problems follow the parser's default reporting. A fatal error
            // still throws and gives null.
            builder.setErrorHandler(null);
            return builder.parse(in);
        } catch (Exception e) {
            // Any failure, whether parse, I/O or builder setup, gives null, and its cause is not
            // kept.
            return null;
        }
    }

    /**
     * Parses an InputStream, or a location (a file name or a URL) when isLoadFromURL is set. The
     * document is validated against the named schemas that the resolver finds; problems are added
     * to errors. Returns null when there is no document.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Document parseXML(Object source, boolean isLoadFromURL, EntityResolver resolver, String[] schemaNames,
            List<?> errors) {
        // The raw alias lets messages be added to a List<?>. The list given must accept strings.
        List list = errors;
        Document document;
        try {
            DocumentBuilder builder = newBuilder();
            builder.setErrorHandler(null);
            if (resolver != null) {
                builder.setEntityResolver(resolver);
            }
            if (isLoadFromURL) {
                // A path that exists as a file is parsed as that file. Anything else is passed to
                // the parser as a URI string.
                File file = new File(source.toString());
                document = file.exists() ? builder.parse(file) : builder.parse(source.toString());
            } else {
                // Without isLoadFromURL, source must be an InputStream. Any other type fails the
                // cast, is recorded below and gives null.
                document = builder.parse((InputStream) source);
            }
        } catch (Exception e) {
            if (list != null) {
                // A parse failure records its message and ends here, so no validation follows.
                list.add(e.getMessage());
            }
            return null;
        }
        // Validation needs both a resolver and schema names. Without either, the parsed document
        // is returned unchecked.
        if (resolver != null && schemaNames != null) {
            try {
                List<Source> schemas = new ArrayList<>();
                for (String schemaName : schemaNames) {
                    // Each schema name is passed as the system ID with no public ID. Names the
                    // resolver returns null for are skipped.
                    InputSource in = resolver.resolveEntity(null, schemaName);
                    if (in != null) {
                        // The system ID lets relative includes and imports inside the schema
                        // resolve.
                        schemas.add(new StreamSource(in.getByteStream(), in.getSystemId()));
                    }
                }
                // When no schema resolves, nothing is validated and no message is added.
                if (!schemas.isEmpty()) {
                    javax.xml.validation.Validator validator = SchemaFactory
                            .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                            .newSchema(schemas.toArray(new Source[0])).newValidator();
                    validator.setErrorHandler(new ErrorHandler() {
                        // Warnings are dropped.
                        public void warning(SAXParseException e) {
                        }

                        public void error(SAXParseException e) {
                            if (list != null) {
                                list.add(e.getMessage());
                            }
                        }

                        // Fatal errors are recorded the same way as errors.
                        public void fatalError(SAXParseException e) {
                            error(e);
                        }
                    });
                    validator.validate(new DOMSource(document));
                }
            } catch (Exception e) {
                // Schema compile failures and validation exceptions are recorded, but the parsed
                // document is still returned.
                if (list != null) {
                    list.add(e.getMessage());
                }
            }
        }
        // Non-null even when validation errors were added. Callers tell a valid document from an
        // invalid one by the list.
        return document;
    }

    /**
     * The name of a node without its prefix.
     */
    public static String getLocalName(Node node) {
        // Nodes built without namespace awareness have no local name, so the prefix is cut from
        // the qualified name: "xs:element" gives "element".
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            // Without a colon, indexOf gives -1 and substring(0) keeps the whole name.
            name = name.substring(name.indexOf(':') + 1);
        }
        return name;
    }

    /**
     * The first child element whose local name is the given name, or null.
     */
    public static Node getChildByName(Node parent, String name) {
        // A prefix in the argument is dropped and namespaces are not compared, so "a:x" and "b:x"
        // both match a child x.
        String localName = name.substring(name.indexOf(':') + 1);
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Only direct children are searched, in document order.
            if (n.getNodeType() == Node.ELEMENT_NODE && getLocalName(n).equals(localName)) {
                return n;
            }
        }
        return null;
    }

    public static Document createDocument() {
        try {
            return newBuilder().newDocument();
        } catch (Exception e) {
            // A builder that cannot be set up leaves nothing to return, so the cause is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The node as XML text, without an XML declaration.
     */
    public static String getXml(Node node) {
        try {
            // A new transformer is made per call, so concurrent callers share none; a Transformer
            // is not thread-safe.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Null on any transform failure.
            return null;
        }
    }

    /**
     * The content of the node's children: text as it is, elements as XML.
     */
    public static String getChildNodesContent(Node node) {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Child elements keep their markup. Comments and processing instructions are dropped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                sb.append(getXml(n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text is appended as decoded, not escaped again: "&lt;" in the source appears
                // here as "<".
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * The empty instance tree of an xsd element declaration (as returned by
     * ItemAwareElement.getStructure()), without a namespace binding. Null for a null declaration.
     */
    public static XMLComplexElement generateXmlFromSchema(XMLComplexElement schemaElement) {
        // A document of its own with no prefix, so no xmlns attribute is added.
        return generateXmlFromSchema(schemaElement, true, null);
    }

    /**
     * The empty instance tree of an xsd element declaration, to be encoded with the given prefix:
     * the root binds the prefix to the schema's target namespace.
     */
    public static XMLComplexElement generateXmlFromSchema(XMLComplexElement schemaElement, String prefix) {
        return generateXmlFromSchema(schemaElement, true, prefix);
    }

    /**
     * Builds the empty instance tree of an xsd element declaration. Complex content becomes
     * complex elements with the declared attributes and child elements; simple content a text
     * element. A repeating element becomes an empty collection whose generateNewElement() builds
     * one occurrence. Every generated node reports its declaration through getElementType().
     * root: the tree is a document of its own, so a non-empty prefix is bound to the schema's
     * target namespace on it (an xmlns:prefix attribute); otherwise it is a fragment that takes
     * the binding of the document it is put into.
     */
    public static XMLComplexElement generateXmlFromSchema(XMLComplexElement schemaElement, boolean root, String prefix) {
        // The overloads above also reach this check, so each of them gives null for a null
        // declaration.
        if (schemaElement == null) {
            return null;
        }
        // The argument must be an xsd Element declaration; any other complex element fails this
        // cast.
        return XSDModelUtils.generateXml(
                (Element) schemaElement, root, prefix);
    }

}

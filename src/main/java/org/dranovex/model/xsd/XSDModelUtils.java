package org.dranovex.model.xsd;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.model.xsd.elements.Attribute;
import org.dranovex.model.xsd.elements.ComplexType;
import org.dranovex.model.xsd.elements.Element;
import org.dranovex.model.xsd.elements.Extension;
import org.dranovex.model.xsd.elements.ModelGroup;
import org.dranovex.model.xsd.elements.Schema;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading XML schemas into the xsd model, finding element declarations, and generating empty
 * instance trees from them.
 */
public class XSDModelUtils {

    /**
     * Decodes one xs:schema element, or the root of a document that is one.
     */
    public static Schema parseSchema(Node node) {
        // A Document is unwrapped so that decoding starts at the xs:schema element itself.
        if (node instanceof Document) {
            node = ((Document) node).getDocumentElement();
        }
        Schema schema = new Schema();
        new XMLModelCodec().decode(node, schema);
        return schema;
    }

    /**
     * Every xs:schema in the node: the node itself when it is one, else those below it, for
     * example in the types section of a WSDL document. Schemas nested in a schema are not looked
     * for.
     */
    public static List<Schema> getSchemas(Node root) {
        List<Schema> schemas = new ArrayList<>();
        if (root instanceof Document) {
            root = ((Document) root).getDocumentElement();
        }
        // A document with no root element gives an empty list.
        if (root == null) {
            return schemas;
        }
        // A schema ends the descent, so schemas nested in it are not collected.
        if (isSchema(root)) {
            schemas.add(parseSchema(root));
        } else {
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    // Element children are searched depth-first, so the list follows document
                    // order.
                    schemas.addAll(getSchemas(nodes.item(i)));
                }
            }
        }
        return schemas;
    }

    /**
     * The schemas in an imported document's content; empty when it does not parse.
     */
    public static List<Schema> getSchemas(byte[] content) {
        // content must not be null; content that does not parse gives an empty list rather than
        // null.
        Document document = XMLModelUtils.parseXml(new ByteArrayInputStream(content));
        if (document == null) {
            return new ArrayList<>();
        }
        return getSchemas(document);
    }

    /**
     * The top-level element declaration with that local name in a schema whose target namespace
     * is namespaceURI (any schema when namespaceURI is null), or null.
     */
    public static Element getElement(Collection<? extends Schema> schemas, String namespaceURI, String localName) {
        for (Schema schema : schemas) {
            // When several schemas declare the name, the first one in the collection's order wins.
            if (namespaceURI == null || namespaceURI.equals(schema.getTargetNamespace())) {
                Element element = schema.getElement(localName);
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * The same lookup in the schemas of an imported document's content.
     */
    public static Element getElement(byte[] content, String namespaceURI, String localName) {
        return getElement(getSchemas(content), namespaceURI, localName);
    }

    /**
     * Builds the empty instance tree of an element declaration; see
     * XMLModelUtils.generateXmlFromSchema. The root is always a complex element, even for simple
     * content, whose text is then its value.
     */
    public static XMLComplexElement generateXml(Element declaration, boolean root, String prefix) {
        // The name, type and schema are taken from getDeclaration(), not from the argument
        // directly.
        Element element = declaration.getDeclaration();
        // A null parent makes this the root of a new tree.
        GeneratedElement generated = new GeneratedElement(null, element.getName());
        // The prefix the caller encodes with is bound to the schema's target namespace on the
        // document root.
        Schema schema = Schema.getSchema(element);
        // A prefix cannot be bound to an empty namespace name, so a schema without a target
        // namespace gets no binding. A declaration with no schema gets none either.
        if (root && prefix != null && !prefix.isEmpty() && schema != null
                && !schema.getTargetNamespace().isEmpty()) {
            // For example, prefix "tns" adds the attribute "xmlns:tns" with the target namespace
            // as its value.
            generated.add(new XMLAttribute(generated, "xmlns:" + prefix, schema.getTargetNamespace()));
        }
        ComplexType complexType = element.getComplexType();
        if (complexType != null) {
            // Identity is used, so two distinct type objects never count as one. The root type
            // starts the path, so a child of the same type stays empty.
            Set<ComplexType> path = Collections.newSetFromMap(new IdentityHashMap<>());
            path.add(complexType);
            fillContent(generated, complexType, path);
        }
        generated.setElementType(element);
        return generated;
    }

    /**
     * One occurrence of an element: a GeneratedElement for complex content, else an
     * XMLTextElement. path holds the complex types being filled above it; a type met again there
     * is left without children, so that a recursive schema ends.
     */
    static XMLElement generateNode(XMLElement parent, Element declaration, Set<ComplexType> path) {
        Element element = declaration.getDeclaration();
        ComplexType complexType = element.getComplexType();
        XMLElement node;
        // A declaration without a complex type becomes a text element, which has no attributes or
        // children.
        if (complexType == null) {
            node = new XMLTextElement(parent, element.getName());
        } else {
            GeneratedElement generated = new GeneratedElement(parent, element.getName());
            // add returns false when the type is already an ancestor. The element is then left
            // without children.
            if (path.add(complexType)) {
                fillContent(generated, complexType, path);
                // The type is removed again so that sibling branches may use it; the set holds
                // only the current ancestor chain.
                path.remove(complexType);
            }
            node = generated;
        }
        node.setElementType(element);
        return node;
    }

    /**
     * Adds the attributes and child elements of the type: an extended base type's content first,
     * then what the extension and the type itself declare.
     */
    private static void fillContent(GeneratedElement generated, ComplexType complexType, Set<ComplexType> path) {
        Extension extension = complexType.getExtension();
        if (extension != null) {
            ComplexType baseType = extension.getBaseType();
            // The base type is guarded by the same path, so a chain of extensions that leads back
            // to a type stops there.
            if (baseType != null && path.add(baseType)) {
                fillContent(generated, baseType, path);
                path.remove(baseType);
            }
            // Attributes and children are added in this order: the base type's, then the
            // extension's, then those the type declares itself.
            fillAttributes(generated, extension.getAttributeList());
            fillGroup(generated, extension.getModelGroup(), false, path);
        }
        fillAttributes(generated, complexType.getAttributeList());
        fillGroup(generated, complexType.getModelGroup(), false, path);
    }

    private static void fillAttributes(GeneratedElement generated, List<Attribute> attributes) {
        for (Attribute attribute : attributes) {
            // Attribute references have no name of their own and are skipped.
            if (!attribute.getName().isEmpty()) {
                generated.add(new XMLAttribute(generated, attribute.getName()));
            }
        }
    }

    /**
     * Nested groups are flattened into the element. An element that repeats, or sits in a group
     * that repeats, becomes a GeneratedElements collection.
     */
    private static void fillGroup(GeneratedElement generated, ModelGroup group, boolean repeating,
            Set<ComplexType> path) {
        if (group == null) {
            return;
        }
        // Repetition is inherited: an element inside a repeating group becomes a collection even
        // if it occurs only once itself.
        boolean groupRepeating = repeating || group.isRepeating();
        for (XMLElement particle : group.getParticleList()) {
            if (particle instanceof ModelGroup) {
                fillGroup(generated, (ModelGroup) particle, groupRepeating, path);
            } else if (particle instanceof Element) {
                Element element = (Element) particle;
                // Occurrences are given where the element is used, also for a ref.
                if (groupRepeating || element.isRepeating()) {
                    // The collection starts empty. Occurrences are built later, one per
                    // generateNewElement() call.
                    generated.add(new GeneratedElements(generated, element.getDeclaration()));
                } else {
                    // The element as used is passed on; generateNode takes its declaration itself.
                    generated.add(generateNode(generated, element, path));
                }
            }
        }
    }

    private static boolean isSchema(Node node) {
        String namespace = node.getNamespaceURI();
        // A null namespace is accepted, so an unqualified "schema" from a parse without namespace
        // awareness also counts.
        return XMLModelUtils.getLocalName(node).equals("schema")
                && (namespace == null || namespace.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI));
    }
}

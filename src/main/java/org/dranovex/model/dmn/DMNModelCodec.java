/*
 * Converts between a DOM tree and the Definitions model, building on XMLModelCodec for the generic
 * walk and overriding the steps DMN treats differently. Encoding creates the root definitions
 * element under the prefix mapped to the DMN namespace, declares every known namespace, then lets
 * encodeComplexElement recurse through the model, calling back into the overridden attribute,
 * choice and text encoders. Decoding parses a source against DMN.xsd, records the root's namespace
 * prefixes in the Definitions namespace map first, and then fills the model from the root element.
 * That map is shared state: decode writes it and encode reads it.
 */
package org.dranovex.model.dmn;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexChoiceElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.dmn.elements.Definitions;
import org.dranovex.model.util.XMLModelUtils;

/**
 * DMNModelCodec
 *
 */
public class DMNModelCodec extends XMLModelCodec {

    public DMNModelCodec() {
        super(false);
    }

    public Element encode(Document document, Definitions definitions) {
        Map<String, String> namespaces = definitions.getNamespaces();
        // The namespace map is keyed by URI with the prefix as value, so this looks up the prefix
        // bound to the DMN namespace.
        String prefix = namespaces.get("http://www.omg.org/spec/DMN/20151101/dmn.xsd");
        if (prefix == null) {
            prefix = "";
        } else {
            // A prefix dmn becomes dmn:, giving the root tag dmn:definitions; a null or empty
            // prefix leaves the tag unqualified.
            if (prefix.length() != 0) {
                prefix += ":";
            }
        }
        Element element = document.createElement(prefix + "definitions");
        document.appendChild(element);

        // Every mapped namespace is declared on the root, and an empty prefix is written as the
        // default xmlns declaration.
        for (String uri : namespaces.keySet()) {
            String nsPrefix = namespaces.get(uri);
            element.setAttribute(nsPrefix.isEmpty() ? "xmlns" : "xmlns:" + nsPrefix, uri);
        }
        if (prefix.length() == 0) {
            // empty prefix: DMN is the default namespace
            element.setAttribute("xmlns", "http://www.omg.org/spec/DMN/20151101/dmn.xsd");
        }

        // The same prefix is passed down, so child elements are qualified the same way as the
        // root.
        encodeComplexElement(element, definitions, prefix, true);

        return element;
    }

    @Override
    protected void encodeAttribute(Element element, XMLElement attribute) {
        // Empty attributes are skipped entirely, and values are trimmed before they are written.
        if (!attribute.isEmpty() && !attribute.toName().startsWith("xmlns:")) {
            // omit xmlns-attributes
            Attr attr = element.getOwnerDocument().createAttribute(attribute.toName());
            attr.setValue(attribute.toValue().trim());
            element.setAttributeNode(attr);
        }
    }

    @Override
    protected void encodeComplexChoiceElement(Element element, XMLElement xmlElement, String prefix, boolean root) {
        XMLComplexChoiceElement complexChoiceElement = (XMLComplexChoiceElement) xmlElement;
        // Only the chosen alternative is written; when none has been chosen, nothing is output for
        // this element.
        XMLElement choosen = complexChoiceElement.getChoosen();

        if (choosen != null) {
            // allowedValuesType is written straight into the current element with no wrapper tag,
            // matching the decode side, which reads it from the same element.
            if (choosen.toName().equals("allowedValuesType")) {
                encodeComplexElement(element, choosen, prefix, root);
            } else if (choosen instanceof XMLComplexElement) {
                Element child = element.getOwnerDocument().createElement(prefix + choosen.toName());
                element.appendChild(child);
                encodeComplexElement(child, choosen, prefix, root);
            } else if (choosen instanceof XMLFactoryElement) {
                encodeFactoryElement(element, choosen, prefix, root);
            } else if (choosen instanceof XMLCollectionElement) {
                encodeCollectionElement(element, choosen, prefix, root);
            } else if (choosen instanceof XMLTextElement) {
                encodeText(element, choosen, prefix);
            }
        }
    }

    @Override
    protected void encodeText(Element element, XMLElement xmlElement, String prefix) {
        if (!xmlElement.isEmpty()) {

            Text cdata;
            Element child = element.getOwnerDocument().createElement(prefix + xmlElement.toName());
            // Only elements named text get a CDATA section, so their content is kept unescaped;
            // any other text goes out as a plain text node.
            if (xmlElement.toName().equals("text")) {
                cdata = element.getOwnerDocument().createCDATASection(xmlElement.toValue());
            } else {
                cdata = element.getOwnerDocument().createTextNode(xmlElement.toValue());
            }
            child.appendChild(cdata);
            element.appendChild(child);
        }
    }

    /**
     * Starts from a fresh Definitions, so this returns null when parsing yields no document.
     */
    public Definitions decode(Object source) {
        return decode(source, null);
    }

    public Definitions decode(Object source, Definitions dmn) {

        // Any source other than an InputStream, such as a file name string, is treated as a
        // location to load from.
        boolean isLoadFromURL = !(source instanceof InputStream);

        // The DMN entity resolver and the DMN.xsd schema name are passed to the parser; the new
        // empty list is not read again here.
        Document document = XMLModelUtils.parseXML(source, isLoadFromURL, new DMNModelEntityResolver(), new String[]{"DMN.xsd"}, new ArrayList<>());
        if (document != null) {
            // A caller-supplied Definitions is filled in place, and if parsing fails it is
            // returned unchanged.
            if (dmn == null) {
                dmn = new Definitions();
            }
            decode(document.getDocumentElement(), dmn);
        }
        return dmn;
    }

    public void decode(Element element, Definitions definitions) {

        NamedNodeMap attrs = element.getAttributes();

        Map<String, String> nss = definitions.getNamespaces();

        // Set namespaces before the definitions are decoded
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String name = a.getNodeName();
            if (name.startsWith("xmlns:")) {
                if (name.equals("xmlns:tns")) {
                    // drop the previous mapping of the target namespace
                    nss.remove(definitions.getNamespace());
                }
                // Stores URI to prefix by dropping the six characters of xmlns:, so xmlns:feel="u"
                // stores u mapped to feel. A later prefix for the same URI replaces the earlier
                // one, and a bare xmlns declaration is not recorded.
                nss.put(a.getNodeValue(), name.substring(6, name.length()));
            }
        }

        // The cast selects the base class's complex-element decode rather than the Definitions
        // overload above.
        decode(element, (XMLComplexElement) definitions);
    }

    @Override
    protected void decode(Node element, XMLComplexChoiceElement choiceElement) {
        // Choices are tried in order, and the first whose tag is present is normally the one kept.
        for (XMLElement choice : choiceElement.getChoices()) {

            String tagName = choice.toName();
            // allowedValuesType is decoded from the current element itself and marked chosen, but
            // the loop goes on, so a later choice whose tag is present replaces it as the chosen
            // one.
            if (tagName.equals("allowedValuesType")) {
                decode(element, (XMLComplexElement) choice);
                choiceElement.setChoosen(choice);
            } else if (choice instanceof XMLCollectionElement) {
                tagName = ((XMLCollectionElement) choice).getElementName();
                // For a collection the tag tested is the item element name, and the collection is
                // then decoded from the current element rather than from that child.
                if (XMLModelUtils.getChildByName(element, tagName) != null) {
                    decode(element, (XMLCollectionElement) choice);
                    choiceElement.setChoosen(choice);
                    break;
                }
            } else {
                Node child = XMLModelUtils.getChildByName(element, tagName);
                if (child != null) {
                    // A present child of any other element type is still marked chosen, without
                    // being decoded.
                    if (choice instanceof XMLComplexElement) {
                        decode(child, (XMLComplexElement) choice);
                    } else if (choice instanceof XMLTextElement) {
                        decode(child, (XMLTextElement) choice);
                    }
                    choiceElement.setChoosen(choice);
                    break;
                }
            }
        }
    }

}

/*
 * Maps a tree of model elements to a DOM tree and back. Encoding starts at a root complex element,
 * creates the document element and recurses through encodeComplexElement, which picks a writer by
 * each child's kind. Decoding walks the children the model already holds and fills each one from
 * the matching DOM nodes, so DOM content with no model counterpart is ignored. The writeNamespaces
 * flag, fixed at construction, affects only how attributes are written.
 */
package org.dranovex.model;

import org.dranovex.model.util.XMLModelUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads any model of XML elements from a DOM tree and writes it back. Child elements are matched
 * by their local names, so the prefix a document uses does not matter.
 */
public class XMLModelCodec {

    /**
     * Whether xmlns attributes held by the model are written with the other attributes.
     */
    protected final boolean writeNamespaces;

    public XMLModelCodec() {
        // Namespace declarations are written by default.
        this(true);
    }

    public XMLModelCodec(boolean writeNamespaces) {
        this.writeNamespaces = writeNamespaces;
    }

    /**
     * Appends the element to the document as its root. A tree whose root binds a prefix (as one
     * that XMLModelUtils.generateXmlFromSchema makes for a prefix) is written with that prefix.
     */
    public Element encode(Document document, XMLComplexElement complexElement) {
        String prefix = "";
        // If several non-empty xmlns:* attributes exist, the last one in getXMLAttributes order
        // wins. With none, the prefix stays empty and names are written unqualified.
        for (XMLAttribute attribute : complexElement.getXMLAttributes()) {
            if (attribute.toName().startsWith("xmlns:") && !attribute.isEmpty()) {
                prefix = attribute.toName().substring("xmlns:".length());
            }
        }
        return encode(document, complexElement, prefix);
    }

    /**
     * Appends the element to the document as its root; every element name gets the prefix.
     */
    public Element encode(Document document, XMLComplexElement complexElement, String prefix) {
        // The colon is attached once, so every nested name is built as prefix + name: "bpmn" gives
        // "bpmn:process", while null or "" gives "process".
        String p = (prefix == null || prefix.isEmpty()) ? "" : prefix + ":";
        Element element = document.createElement(p + complexElement.toName());
        // The DOM refuses a second document element, so the document must not already have a root.
        document.appendChild(element);
        encodeComplexElement(element, complexElement, p, true);
        return element;
    }

    /**
     * Writes the attributes, children and text of the complex element into the given element.
     */
    protected void encodeComplexElement(Element element, XMLElement xmlElement, String prefix, boolean root) {
        XMLComplexElement complexElement = (XMLComplexElement) xmlElement;
        // Children are written in getChildren order, so elements appear in the order the model
        // lists them.
        for (XMLElement child : complexElement.getChildren()) {
            if (child instanceof XMLAttribute) {
                encodeAttribute(element, child);
            } else if (child instanceof XMLTextElement) {
                encodeText(element, child, prefix);
            } else if (child instanceof XMLComplexChoiceElement) {
                encodeComplexChoiceElement(element, child, prefix, false);
            } else if (child instanceof XMLFactoryElement) {
                encodeFactoryElement(element, child, prefix, false);
            } else if (child instanceof XMLCollectionElement) {
                encodeCollectionElement(element, child, prefix, false);
            } else if (child instanceof XMLExtensionElement) {
                encodeExtensionElement(element, child, prefix);
            } else if (child instanceof XMLComplexElement && !child.isEmpty()) {
                Element e = element.getOwnerDocument().createElement(prefix + child.toName());
                element.appendChild(e);
                encodeComplexElement(e, child, prefix, false);
            }
        }
        // The element's own text is appended after all of its children.
        if (!complexElement.toValue().isEmpty()) {
            element.appendChild(element.getOwnerDocument().createTextNode(complexElement.toValue()));
        }
    }

    protected void encodeAttribute(Element element, XMLElement attribute) {
        // Empty attributes are never written. With writeNamespaces off, the startsWith("xmlns")
        // test drops the default xmlns and every xmlns:prefix declaration.
        if (!attribute.isEmpty() && (writeNamespaces || !attribute.toName().startsWith("xmlns"))) {
            Attr attr = element.getOwnerDocument().createAttribute(attribute.toName());
            attr.setValue(attribute.toValue());
            element.setAttributeNode(attr);
        }
    }

    protected void encodeText(Element element, XMLElement xmlElement, String prefix) {
        Element child = element.getOwnerDocument().createElement(prefix + xmlElement.toName());
        child.appendChild(element.getOwnerDocument().createTextNode(xmlElement.toValue()));
        element.appendChild(child);
    }

    protected void encodeComplexChoiceElement(Element element, XMLElement xmlElement, String prefix, boolean root) {
        // A null or unlisted choice writes nothing. A chosen complex element gets its own wrapper,
        // while a chosen collection writes its items directly into the owner.
        XMLElement choosen = ((XMLComplexChoiceElement) xmlElement).getChoosen();
        if (choosen instanceof XMLComplexElement) {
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

    /**
     * Each item is written under the owner with its own name.
     */
    protected void encodeFactoryElement(Element element, XMLElement xmlElement, String prefix, boolean root) {
        for (XMLElement item : ((XMLCollectionElement) xmlElement).getXMLElements()) {
            // Each item's own name is its tag, so items named task and gateway come out as
            // prefix:task and prefix:gateway.
            encodeItem(element, item, item.toName(), prefix, root);
        }
    }

    /**
     * Each item is written under the owner, named after the collection's element name.
     */
    protected void encodeCollectionElement(Element element, XMLElement xmlElement, String prefix, boolean root) {
        XMLCollectionElement collection = (XMLCollectionElement) xmlElement;
        for (XMLElement item : collection.getXMLElements()) {
            // Every item gets the same tag from getElementName, whatever the item's own name is.
            encodeItem(element, item, collection.getElementName(), prefix, root);
        }
    }

    private void encodeItem(Element element, XMLElement item, String name, String prefix, boolean root) {
        // A complex item is wrapped under the given name. An extension item ignores that name and
        // is written under its own name. Any other item becomes a text element.
        if (item instanceof XMLComplexElement) {
            Element child = element.getOwnerDocument().createElement(prefix + name);
            element.appendChild(child);
            encodeComplexElement(child, item, prefix, root);
        } else if (item instanceof XMLExtensionElement) {
            encodeExtensionElement(element, item, prefix);
        } else {
            Element child = element.getOwnerDocument().createElement(prefix + name);
            child.appendChild(element.getOwnerDocument().createTextNode(item.toValue()));
            element.appendChild(child);
        }
    }

    /**
     * The wrapper gets the prefix; the extension content keeps its own qualified names.
     */
    protected void encodeExtensionElement(Element element, XMLElement xmlElement, String prefix) {
        if (!xmlElement.isEmpty()) {
            Element child = element.getOwnerDocument().createElement(prefix + xmlElement.toName());
            element.appendChild(child);
            encodeExtensionContent(child, (XMLExtensionElement) xmlElement);
        }
    }

    private void encodeExtensionContent(Element element, XMLExtensionElement extension) {
        for (XMLElement e : extension.toElements()) {
            // Nested extension elements become child elements named as stored, with no prefix
            // added. Every other item is written as an attribute.
            if (e instanceof XMLExtensionElement) {
                Element child = element.getOwnerDocument().createElement(e.toName());
                element.appendChild(child);
                encodeExtensionContent(child, (XMLExtensionElement) e);
            } else {
                element.setAttribute(e.toName(), e.toValue());
            }
        }
        if (!extension.toValue().isEmpty()) {
            element.appendChild(element.getOwnerDocument().createTextNode(extension.toValue()));
        }
    }

    /**
     * Reads the declared attributes of the complex element from the node, then each declared
     * child by its kind, then the node's own text, if any.
     */
    public void decode(Node node, XMLComplexElement complexElement) {
        // The cast requires an Element; passing a Document or text node throws ClassCastException.
        Element element = (Element) node;
        for (XMLElement child : complexElement.getChildren()) {
            if (child instanceof XMLAttribute) {
                // A missing attribute leaves the model value unchanged, so defaults survive. A
                // present but empty attribute sets "".
                if (element.hasAttribute(child.toName())) {
                    child.setValue(element.getAttribute(child.toName()));
                }
            } else if (child instanceof XMLComplexChoiceElement) {
                // Choices and collections are read from this same node, because their items are
                // direct children of the owner rather than of a wrapper.
                decode(node, (XMLComplexChoiceElement) child);
            } else if (child instanceof XMLCollectionElement) {
                decode(node, (XMLCollectionElement) child);
            } else {
                // Other kinds need a named child node; if none is found, the model child keeps its
                // current value.
                Node childNode = XMLModelUtils.getChildByName(node, child.toName());
                if (childNode != null) {
                    if (child instanceof XMLTextElement) {
                        decode(childNode, (XMLTextElement) child);
                    } else if (child instanceof XMLExtensionElement) {
                        decode(childNode, (XMLExtensionElement) child);
                    } else if (child instanceof XMLComplexElement) {
                        decode(childNode, (XMLComplexElement) child);
                    }
                }
            }
        }
        // The text is trimmed and set only when non-blank, so whitespace between child elements
        // never overwrites a value.
        String text = getText(node).trim();
        if (!text.isEmpty()) {
            complexElement.setValue(text);
        }
    }

    /**
     * Reads the items from the children of the owner's node and numbers them 0..n-1 in document
     * order. A factory builds one item for each child whose name it knows.
     */
    protected void decode(Node node, XMLCollectionElement collectionElement) {
        // Only accepted items are numbered, so gaps never appear. For children task, foo and task
        // in a collection whose element name is task, the two tasks get orders 0 and 1.
        int order = 0;
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node childNode = nodes.item(i);
            if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String localName = XMLModelUtils.getLocalName(childNode);
            XMLElement item = null;
            // A factory's type is set to each child's local name before generateNewElement, so
            // afterwards it holds the last element child's name. A null item is skipped.
            if (collectionElement instanceof XMLFactoryElement) {
                ((XMLFactoryElement) collectionElement).setType(localName);
                item = collectionElement.generateNewElement();
            } else if (localName.equals(collectionElement.getElementName())) {
                item = collectionElement.generateNewElement();
            }
            if (item != null) {
                if (item instanceof XMLComplexElement) {
                    decode(childNode, (XMLComplexElement) item);
                } else if (item instanceof XMLExtensionElement) {
                    decode(childNode, (XMLExtensionElement) item);
                } else {
                    // Text items keep their text untrimmed, unlike a complex element's own value.
                    item.setValue(getText(childNode));
                }
                item.setOrder(order++);
                // Items are appended to whatever the collection already holds.
                collectionElement.add(item);
            }
        }
    }

    protected void decode(Node node, XMLTextElement textElement) {
        // The text is untrimmed, so inner whitespace is preserved; a node with only child elements
        // yields "".
        textElement.setValue(getText(node));
    }

    /**
     * The first alternative with a matching child node is chosen.
     */
    protected void decode(Node node, XMLComplexChoiceElement choiceElement) {
        // Alternatives are tried in getChoices order. If none matches, the chosen alternative is
        // left unchanged.
        for (XMLElement choice : choiceElement.getChoices()) {
            if (choice instanceof XMLCollectionElement) {
                // A collection alternative matches on its item name and is read from the owner
                // node itself.
                if (XMLModelUtils.getChildByName(node, ((XMLCollectionElement) choice).getElementName()) != null) {
                    decode(node, (XMLCollectionElement) choice);
                    choiceElement.setChoosen(choice);
                    return;
                }
            } else {
                Node child = XMLModelUtils.getChildByName(node, choice.toName());
                if (child != null) {
                    if (choice instanceof XMLComplexElement) {
                        decode(child, (XMLComplexElement) choice);
                    } else {
                        choice.setValue(getText(child));
                    }
                    choiceElement.setChoosen(choice);
                    return;
                }
            }
        }
    }

    protected void decode(Node node, XMLExtensionElement extensionElement) {
        // Every attribute is kept under its qualified node name, xmlns declarations included.
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            extensionElement.add(new XMLAttribute(extensionElement, a.getNodeName(), a.getNodeValue()));
        }
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node childNode = nodes.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                // getNodeName keeps prefixes, so re-encoding writes the same qualified names back.
                XMLExtensionElement child = new XMLExtensionElement(extensionElement, childNode.getNodeName());
                decode(childNode, child);
                extensionElement.add(child);
            }
        }
        // The text is trimmed, so indentation around nested elements is dropped.
        extensionElement.setValue(getText(node).trim());
    }

    /**
     * The node's own text and CDATA children, joined.
     */
    private static String getText(Node node) {
        // Only direct text and CDATA children are joined, so <a>x<b>y</b>z</a> gives "xz".
        StringBuilder sb = new StringBuilder();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

}

/*
 * Holds free-form XML as text plus one ordered list of items, where attributes and nested
 * extension elements share the list. add makes this element the parent of each item before storing
 * it. getChildElement returns the first nested extension element whose name matches exactly.
 * toElements returns a new list, so callers cannot reorder the stored items.
 */
package org.dranovex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Arbitrary extension XML: attributes are XMLAttribute items, child elements nested
 * XMLExtensionElements under their qualified names, text the value.
 */
public class XMLExtensionElement extends XMLElement {

    private static final long serialVersionUID = 6811520617735432874L;

    private final List<XMLElement> elements = new ArrayList<>();

    public XMLExtensionElement(XMLElement parent, String name) {
        super(parent, name);
    }

    public void add(XMLElement element) {
        element.setParent(this);
        elements.add(element);
    }

    public XMLExtensionElement getChildElement(String qualifiedName) {
        for (XMLElement element : elements) {
            if (element instanceof XMLExtensionElement && element.toName().equals(qualifiedName)) {
                return (XMLExtensionElement) element;
            }
        }
        return null;
    }

    public List<XMLElement> toElements() {
        return new ArrayList<>(elements);
    }

    @Override
    public boolean isEmpty() {
        // Attributes sit in the element list, so an extension with attributes but no text or
        // children still counts as non-empty.
        return value.isEmpty() && elements.isEmpty();
    }

}

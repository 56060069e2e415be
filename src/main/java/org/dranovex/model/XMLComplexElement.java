package org.dranovex.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element with attributes and child elements. Subclasses declare their children in
 * fillStructure(), in XML order.
 */
public class XMLComplexElement extends XMLElement {

    private static final long serialVersionUID = -1835519315806612290L;

    private final Map<String, XMLElement> children = new LinkedHashMap<>();

    public XMLComplexElement(XMLElement parent, String name) {
        super(parent, name);
        // This runs before subclass field initializers, so fillStructure must not rely on subclass
        // fields.
        fillStructure();
    }

    protected void fillStructure() {
    }

    /**
     * Declares a child under its name. A child of the same name is replaced in place.
     */
    public void add(XMLElement element) {
        element.setParent(this);
        // Keyed by the name at the time of adding. Renaming a child later does not move its key.
        children.put(element.toName(), element);
    }

    public XMLElement get(String name) {
        return children.get(name);
    }

    public void set(String name, String value) {
        XMLElement element = children.get(name);
        // A name with no declared child is ignored.
        if (element != null) {
            element.setValue(value);
        }
    }

    /**
     * A structured value replaces the child of that name; any other value is set as text.
     */
    public void set(String name, Object value) {
        // Complex and collection values are tested first because they are also XMLElements. They
        // must replace the child, not be reduced to text.
        if (value instanceof XMLComplexElement || value instanceof XMLCollectionElement) {
            XMLElement element = (XMLElement) value;
            // The value is renamed so that it takes over the declared child's key.
            element.setElementName(name);
            add(element);
        } else if (value instanceof XMLElement) {
            set(name, ((XMLElement) value).toValue());
        } else {
            set(name, (value == null) ? null : value.toString());
        }
    }

    /**
     * The child elements in order, attributes left out.
     */
    public List<XMLElement> getXMLElements() {
        List<XMLElement> list = new ArrayList<>();
        for (XMLElement element : children.values()) {
            if (!(element instanceof XMLAttribute)) {
                list.add(element);
            }
        }
        return list;
    }

    public List<XMLAttribute> getXMLAttributes() {
        List<XMLAttribute> list = new ArrayList<>();
        for (XMLElement element : children.values()) {
            if (element instanceof XMLAttribute) {
                list.add((XMLAttribute) element);
            }
        }
        return list;
    }

    /**
     * Attributes and elements in declared order.
     */
    public List<XMLElement> getChildren() {
        return new ArrayList<>(children.values());
    }

    @Override
    public boolean isEmpty() {
        // An element's own text counts, so a node with only text is not empty.
        if (!value.isEmpty()) {
            return false;
        }
        // Attributes count too, so a single set attribute makes the element non-empty.
        for (XMLElement element : children.values()) {
            if (!element.isEmpty()) {
                return false;
            }
        }
        return true;
    }

}

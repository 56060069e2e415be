package org.dranovex.model;

import java.io.Serializable;

/**
 * The root of every model node: a named node with a text value, a parent and an order inside a
 * collection.
 */
public abstract class XMLElement implements Serializable {

    private static final long serialVersionUID = 2618243377021465283L;

    protected XMLElement parent;

    protected String name;

    /**
     * Never null. setValue stores null as "".
     */
    protected String value = "";

    /**
     * Defaults to 0 until a collection or caller assigns an order.
     */
    protected int order;

    protected XMLElement elementType;

    public XMLElement(XMLElement parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public XMLElement getParent() {
        return parent;
    }

    public void setParent(XMLElement parent) {
        this.parent = parent;
    }

    public String toName() {
        return name;
    }

    public void setElementName(String name) {
        this.name = name;
    }

    /**
     * Never null: an unset value is "".
     */
    public String toValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * The schema declaration this element was generated from, or null.
     */
    public XMLElement getElementType() {
        return elementType;
    }

    public void setElementType(XMLElement elementType) {
        this.elementType = elementType;
    }

    /**
     * Elements of the same class are equal when they have the same name and value.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        XMLElement o = (XMLElement) other;
        // Both names must be non-null, or this throws NullPointerException.
        return toName().equals(o.toName()) && toValue().equals(o.toValue());
    }

    @Override
    public int hashCode() {
        // The value is left out of the hash, so changing it keeps the hash stable. Equal elements
        // still share class and name.
        return getClass().hashCode() * 31 + ((name == null) ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        // The value alone, so string concatenation shows the text only.
        return toValue();
    }

}

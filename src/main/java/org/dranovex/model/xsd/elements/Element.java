package org.dranovex.model.xsd.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An xsd:element declaration, top-level or local. Its content is an anonymous complex type or
 * the complex type its type attribute names; anything else is simple content.
 */
public class Element extends XMLComplexElement {

    private static final long serialVersionUID = 1917277101395631779L;

    public Element(XMLElement parent) {
        super(parent, "element");
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "type"));
        add(new XMLAttribute(this, "ref"));
        add(new XMLAttribute(this, "maxOccurs"));
        add(new ComplexType(this));
    }

    public final String getName() {
        return get("name").toValue();
    }

    /**
     * The declared type as written, for example "xs:base64Binary"; "" for an anonymous type.
     */
    public final String getType() {
        return get("type").toValue();
    }

    public final String getRef() {
        return get("ref").toValue();
    }

    /**
     * The maxOccurs attribute as written; "" when absent, which means 1.
     */
    public final String getMaxOccurs() {
        return get("maxOccurs").toValue();
    }

    /**
     * True when the element may occur more than once ("unbounded" or a number above 1).
     */
    public boolean isRepeating() {
        // For example, "unbounded" and "3" repeat, while "", "1", "0" and "many" do not. Numbers
        // are trimmed but the unbounded check is exact.
        String maxOccurs = getMaxOccurs();
        if (maxOccurs.equals("unbounded")) {
            return true;
        }
        try {
            return Integer.parseInt(maxOccurs.trim()) > 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The element this one stands for: the top-level element its ref names in the same schema,
     * or this element itself when it has no ref or the ref is not found.
     */
    public Element getDeclaration() {
        if (!getRef().isEmpty()) {
            Schema schema = Schema.getSchema(this);
            // Only the local part of ref is compared, so a ref with any prefix matches a top-level
            // element of that name in this schema.
            Element element = (schema == null) ? null : schema.getElement(Schema.getLocalPart(getRef()));
            if (element != null) {
                return element;
            }
        }
        return this;
    }

    /**
     * The anonymous complex type, else the complex type named by the type attribute in the same
     * schema (matched by local name), else null for simple content.
     */
    public ComplexType getComplexType() {
        ComplexType complexType = (ComplexType) get("complexType");
        // An inline type is used even when a type attribute is also written.
        if (!complexType.isEmpty()) {
            return complexType;
        }
        Schema schema = Schema.getSchema(this);
        if (getType().isEmpty() || schema == null) {
            return null;
        }
        // Also null when the name is not a top-level complex type here, for example "xs:string".
        return schema.getComplexType(Schema.getLocalPart(getType()));
    }
}

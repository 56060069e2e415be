/*
 * Models an xsd:attribute declaration as a complex element holding only its name and type
 * attributes; generated instance trees get one attribute for each declaration whose name is not
 * empty.
 */
package org.dranovex.model.xsd.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An xsd:attribute declaration.
 */
public class Attribute extends XMLComplexElement {

    private static final long serialVersionUID = -7015142843092171436L;

    public Attribute(XMLElement parent) {
        super(parent, "attribute");
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "type"));
    }

    /**
     * Empty rather than null when the name is absent.
     */
    public final String getName() {
        return get("name").toValue();
    }

    public final String getType() {
        return get("type").toValue();
    }
}

package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

/**
 * Base for the expression kinds; the element name (toName) tells the kind, e.g. "decisionTable".
 */
public abstract class Expression extends DMNElement {

    private static final long serialVersionUID = -8015201957532977351L;

    public Expression(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // Every expression kind inherits typeRef, which is added after the base structure.
        add(new XMLAttribute(this, "typeRef"));
    }

    public final String getTypeRef() {
        return get("typeRef").toValue();
    }
}

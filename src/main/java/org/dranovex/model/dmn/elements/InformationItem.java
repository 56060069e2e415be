package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

/**
 * A named, typed item under any element name: "variable", "parameter", "formalParameter" or
 * "column".
 */
public class InformationItem extends NamedElement {

    private static final long serialVersionUID = -9217697662970235857L;

    /**
     * type becomes the element name, so this one class serves every role listed above.
     */
    public InformationItem(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // typeRef follows the inherited named-element structure.
        add(new XMLAttribute(this, "typeRef"));
    }

    public final String getTypeRef() {
        return get("typeRef").toValue();
    }
}

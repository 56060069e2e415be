/*
 * Named element that also carries a URI attribute, added after the inherited name-related
 * children.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

public abstract class BusinessContextElement extends NamedElement {

    private static final long serialVersionUID = -4416594574739711201L;

    public BusinessContextElement(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "URI"));
    }
}

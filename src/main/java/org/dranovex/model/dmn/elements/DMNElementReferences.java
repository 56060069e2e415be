/*
 * Factory for element references, where the type set on the factory decides the element name of
 * each new reference.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

public class DMNElementReferences extends XMLFactoryElement {

    private static final long serialVersionUID = 1426716064390010551L;

    public DMNElementReferences(XMLElement parent) {
        super(parent, "dmnElementReferences");
    }

    public XMLElement generateFlowElement(String type) {
        // Sets the factory type and then generates, so the new reference takes its element name
        // from the given type.
        setType(type);
        return generateNewElement();
    }

    @Override
    public XMLElement generateNewElement() {
        // The element name comes from the inherited getElementName; the reference is not added
        // here.
        return new DMNElementReference(this, getElementName());
    }
}

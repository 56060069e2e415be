/*
 * Collects the xsd:attribute declarations of a complex type or extension; every member it
 * generates is an Attribute, which lets getAttributeList cast each element.
 */
package org.dranovex.model.xsd.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Attributes extends XMLCollectionElement {

    private static final long serialVersionUID = -3114080178225484241L;

    public Attributes(XMLElement parent) {
        super(parent, "attributes");
    }

    @Override
    public XMLElement generateNewElement() {
        return new Attribute(this);
    }

    @Override
    public String getElementName() {
        return "attribute";
    }
}

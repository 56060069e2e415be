package org.dranovex.model.xsd;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An element of an instance tree generated from a schema. It declares nothing itself: its
 * attributes and children are added by XSDModelUtils from the element declaration, which
 * getElementType() returns.
 */
public class GeneratedElement extends XMLComplexElement {

    private static final long serialVersionUID = -1448912927792813231L;

    /**
     * The parent is null for the root of a generated tree. The name is that of the declared
     * element.
     */
    public GeneratedElement(XMLElement parent, String name) {
        super(parent, name);
    }
}

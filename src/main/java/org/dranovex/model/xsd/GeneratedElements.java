package org.dranovex.model.xsd;

import java.util.Collections;
import java.util.IdentityHashMap;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.xsd.elements.Element;

/**
 * The occurrences of a repeating element (maxOccurs above 1) in a generated instance tree. It
 * starts empty; each generateNewElement() builds one more occurrence from the declaration.
 */
public class GeneratedElements extends XMLCollectionElement {

    private static final long serialVersionUID = 3966841813195987403L;

    private final Element declaration;

    public GeneratedElements(XMLElement parent, Element declaration) {
        // The declaration must not be null. Its name names both the collection and each
        // occurrence.
        super(parent, declaration.getName());
        this.declaration = declaration;
        // The collection reports its declaration the same way generated nodes do.
        setElementType(declaration);
    }

    @Override
    public XMLElement generateNewElement() {
        // Each occurrence starts with an empty path. The types above the collection are not on it,
        // so an occurrence of a recursive type is filled once more before the cycle stops.
        return XSDModelUtils.generateNode(this, declaration,
                Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    @Override
    public String getElementName() {
        return declaration.getName();
    }
}

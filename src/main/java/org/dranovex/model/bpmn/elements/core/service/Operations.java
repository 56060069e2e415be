/*
 * Holds an interface's operation children as a collection, building each one as an Operation whose
 * parent is this collection.
 */
package org.dranovex.model.bpmn.elements.core.service;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Operations extends XMLCollectionElement {

    private static final long serialVersionUID = -1209563263402985178L;

    public Operations(XMLElement parent) {
        super(parent, "operations");
    }

    @Override
    public XMLElement generateNewElement() {
        // Operation.getInterface casts this collection's parent to Interface. That cast only works
        // while an Operations sits directly under an Interface.
        return new Operation(this);
    }

    @Override
    public String getElementName() {
        return "operation";
    }

}

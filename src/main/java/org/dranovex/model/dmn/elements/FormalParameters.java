/*
 * Collection of a function definition's parameters. Each member is an InformationItem tagged
 * "formalParameter", and FunctionDefinition reads their names and typeRefs from it.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class FormalParameters extends XMLCollectionElement {

    private static final long serialVersionUID = -3310024548756438950L;

    public FormalParameters(FunctionDefinition parent) {
        super(parent, "formalParameters");
    }

    @Override
    public XMLElement generateNewElement() {
        return new InformationItem(this, "formalParameter");
    }

    @Override
    public String getElementName() {
        return "formalParameter";
    }
}

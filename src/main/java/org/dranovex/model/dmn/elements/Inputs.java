/*
 * Holds a decision table's input clauses under an inputs element; generateNewElement() creates an
 * InputClause, whose constructor fixes its name to input, matching getElementName().
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Inputs extends XMLCollectionElement {

    private static final long serialVersionUID = -5247727153683837191L;

    public Inputs(DecisionTable parent) {
        super(parent, "inputs");
    }

    @Override
    public XMLElement generateNewElement() {
        return new InputClause(this);
    }

    @Override
    public String getElementName() {
        return "input";
    }
}

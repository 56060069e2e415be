/*
 * Holds a decision table's output clauses under an outputs element; generateNewElement() creates
 * an OutputClause, whose constructor fixes its name to output, matching getElementName().
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Outputs extends XMLCollectionElement {

    private static final long serialVersionUID = 8840454549230474670L;

    public Outputs(DecisionTable parent) {
        super(parent, "outputs");
    }

    @Override
    public XMLElement generateNewElement() {
        return new OutputClause(this);
    }

    @Override
    public String getElementName() {
        return "output";
    }
}

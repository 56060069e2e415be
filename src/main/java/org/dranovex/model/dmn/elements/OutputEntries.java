/*
 * Holds a decision rule's output entries; each new entry is a LiteralExpression named outputEntry,
 * matching getElementName(), so its text is read through getExpressionString().
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class OutputEntries extends XMLCollectionElement {

    private static final long serialVersionUID = 3234789658295017811L;

    public OutputEntries(DecisionRule parent) {
        super(parent, "outputEntries");
    }

    @Override
    public XMLElement generateNewElement() {
        return new LiteralExpression(this, "outputEntry");
    }

    @Override
    public String getElementName() {
        return "outputEntry";
    }
}

/*
 * Holds a decision rule's input entries; each new entry is a UnaryTests element named inputEntry,
 * matching getElementName().
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class InputEntries extends XMLCollectionElement {

    private static final long serialVersionUID = -6319382372724128355L;

    public InputEntries(DecisionRule parent) {
        super(parent, "inputEntries");
    }

    @Override
    public XMLElement generateNewElement() {
        return new UnaryTests(this, "inputEntry");
    }

    @Override
    public String getElementName() {
        return "inputEntry";
    }
}

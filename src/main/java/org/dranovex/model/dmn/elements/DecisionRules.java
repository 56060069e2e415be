/*
 * Collection of a decision table's rules. Each member is a DecisionRule whose tag is "rule".
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DecisionRules extends XMLCollectionElement {

    private static final long serialVersionUID = 3979777162369431811L;

    public DecisionRules(DecisionTable parent) {
        super(parent, "decisionRules");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DecisionRule(this);
    }

    /**
     * The cast matches the constructor, which takes only a DecisionTable parent.
     */
    @Override
    public DecisionTable getParent() {
        return (DecisionTable) parent;
    }

    @Override
    public String getElementName() {
        return "rule";
    }
}

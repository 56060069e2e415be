/*
 * Collection of decision-made references; each new member is a DMNElementReference tagged
 * "decisionMade", parented by this collection.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DecisionsMade extends XMLCollectionElement {

    private static final long serialVersionUID = -8404852201206091946L;

    public DecisionsMade(XMLElement parent) {
        super(parent, "decisionsMade");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DMNElementReference(this, "decisionMade");
    }

    @Override
    public String getElementName() {
        return "decisionMade";
    }
}

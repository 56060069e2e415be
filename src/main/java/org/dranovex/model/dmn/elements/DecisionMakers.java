/*
 * Collection of decision-maker references; each new member is a DMNElementReference tagged
 * "decisionMaker", parented by this collection.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DecisionMakers extends XMLCollectionElement {

    private static final long serialVersionUID = 8677030351164585888L;

    public DecisionMakers(XMLElement parent) {
        super(parent, "decisionMakers");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DMNElementReference(this, "decisionMaker");
    }

    @Override
    public String getElementName() {
        return "decisionMaker";
    }
}

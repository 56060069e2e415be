/*
 * Collection of decision-owner references; each new member is a DMNElementReference tagged
 * "decisionOwner", parented by this collection.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DecisionOwners extends XMLCollectionElement {

    private static final long serialVersionUID = -555887001854277507L;

    public DecisionOwners(XMLElement parent) {
        super(parent, "decisionOwners");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DMNElementReference(this, "decisionOwner");
    }

    @Override
    public String getElementName() {
        return "decisionOwner";
    }
}

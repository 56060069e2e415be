/*
 * Collection of decision-owned references; each new member is a DMNElementReference tagged
 * "decisionOwned", parented by this collection.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DecisionsOwned extends XMLCollectionElement {

    private static final long serialVersionUID = 935685600517947745L;

    public DecisionsOwned(XMLElement parent) {
        super(parent, "decisionsOwned");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DMNElementReference(this, "decisionOwned");
    }

    @Override
    public String getElementName() {
        return "decisionOwned";
    }
}

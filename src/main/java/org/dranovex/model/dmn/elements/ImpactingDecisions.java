/*
 * Holds a list of references to decisions, written as an impactingDecisions element;
 * PerformanceIndicator adds one to record the decisions that impact it.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class ImpactingDecisions extends XMLCollectionElement {

    private static final long serialVersionUID = 8521540891394950052L;

    public ImpactingDecisions(XMLElement parent) {
        super(parent, "impactingDecisions");
    }

    @Override
    public XMLElement generateNewElement() {
        // New entries are impactingDecision references, the same name getElementName() returns for
        // each member.
        return new DMNElementReference(this, "impactingDecision");
    }

    @Override
    public String getElementName() {
        return "impactingDecision";
    }
}

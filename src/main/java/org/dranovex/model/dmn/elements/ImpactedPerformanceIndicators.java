/*
 * Holds a list of references to performance indicators, written in XML as an
 * impactedPerformanceIndicators element.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class ImpactedPerformanceIndicators extends XMLCollectionElement {

    private static final long serialVersionUID = -171837316670329576L;

    public ImpactedPerformanceIndicators(XMLElement parent) {
        super(parent, "impactedPerformanceIndicators");
    }

    @Override
    public XMLElement generateNewElement() {
        // Each new entry is a reference element named impactedPerformanceIndicator, which is the
        // same name getElementName() gives for members.
        return new DMNElementReference(this, "impactedPerformanceIndicator");
    }

    @Override
    public String getElementName() {
        return "impactedPerformanceIndicator";
    }
}

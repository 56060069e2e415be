/*
 * Models a performance indicator in the business context, adding to BusinessContextElement a list
 * of references to the decisions that impact it.
 */
package org.dranovex.model.dmn.elements;

public class PerformanceIndicator extends BusinessContextElement {

    private static final long serialVersionUID = -7845933381945583012L;

    public PerformanceIndicator(BusinessContextElements parent) {
        super(parent, "performanceIndicator");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new ImpactingDecisions(this));
    }
}

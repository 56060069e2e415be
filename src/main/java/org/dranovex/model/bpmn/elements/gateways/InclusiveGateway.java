/*
 * Models an inclusiveGateway, adding to Gateway only the default attribute, which references the
 * flow taken when no other condition holds.
 */
package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

public class InclusiveGateway extends Gateway {

    private static final long serialVersionUID = -4005162563207056104L;

    public InclusiveGateway(FlowElements parent) {
        super(parent, "inclusiveGateway");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "default"));
    }

}

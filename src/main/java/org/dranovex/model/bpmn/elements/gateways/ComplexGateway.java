/*
 * Models a complexGateway with a default attribute referencing the fallback outgoing flow and an
 * activationCondition child kept as text; gatewayDirection comes from Gateway.
 */
package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

public class ComplexGateway extends Gateway {

    private static final long serialVersionUID = 2314985412906650173L;

    public ComplexGateway(FlowElements parent) {
        super(parent, "complexGateway");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "default"));
        add(new XMLTextElement(this, "activationCondition"));
    }

}

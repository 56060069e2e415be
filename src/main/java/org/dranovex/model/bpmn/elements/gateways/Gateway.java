/*
 * Adds gatewayDirection to the FlowNode structure; each concrete gateway calls this fillStructure
 * first and then appends its own attributes.
 */
package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;

/**
 * The base of the gateways (tGateway).
 */
public abstract class Gateway extends FlowNode {

    private static final long serialVersionUID = 6208420578918676090L;

    public Gateway(FlowElements parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // gatewayDirection starts as "Unspecified", so every gateway subclass carries that value
        // unless the XML sets another.
        add(new XMLAttribute(this, "gatewayDirection", "Unspecified"));
    }

}

/*
 * Models an exclusiveGateway, adding to Gateway only the default attribute, which references the
 * flow taken when no other condition holds.
 */
package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

public class ExclusiveGateway extends Gateway {

    private static final long serialVersionUID = 6784199007843666223L;

    public ExclusiveGateway(FlowElements parent) {
        super(parent, "exclusiveGateway");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "default"));
    }

}

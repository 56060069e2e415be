/*
 * Models a parallelGateway; it adds no structure of its own beyond Gateway and FlowNode.
 */
package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.bpmn.elements.core.common.FlowElements;

public class ParallelGateway extends Gateway {

    private static final long serialVersionUID = -7065188742924693474L;

    public ParallelGateway(FlowElements parent) {
        super(parent, "parallelGateway");
    }

}

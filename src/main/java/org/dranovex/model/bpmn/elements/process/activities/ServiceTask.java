/*
 * Models a serviceTask with implementation and operationRef attributes, and resolves operationRef
 * to an Operation through BPMNModelUtils.getOperation, the same route SendTask uses.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.service.Operation;

/**
 * A &lt;serviceTask implementation operationRef&gt;.
 */
public class ServiceTask extends Task {

    private static final long serialVersionUID = 8904452733929779740L;

    public ServiceTask(FlowElements parent) {
        super(parent, "serviceTask");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "implementation"));
        add(new XMLAttribute(this, "operationRef"));
    }

    /**
     * The operation operationRef names, or null.
     */
    public Operation getOperation() {
        // The attribute text is passed without trim or empty check, so the lookup receives it
        // exactly as stored.
        return BPMNModelUtils.getOperation(this, get("operationRef").toValue());
    }

}

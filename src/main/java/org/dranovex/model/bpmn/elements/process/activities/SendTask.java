/*
 * Models a sendTask with implementation, messageRef and operationRef attributes, and resolves both
 * references: the operation through BPMNModelUtils.getOperation and the message through the
 * enclosing definitions.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.core.service.Operation;

/**
 * A &lt;sendTask implementation messageRef operationRef&gt;.
 */
public class SendTask extends Task {

    private static final long serialVersionUID = -5598718436453283938L;

    public SendTask(FlowElements parent) {
        super(parent, "sendTask");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "implementation"));
        add(new XMLAttribute(this, "messageRef"));
        add(new XMLAttribute(this, "operationRef"));
    }

    /**
     * The operation operationRef names, or null.
     */
    public Operation getOperation() {
        // Unlike getMessage, no empty or null check is made here before the lookup.
        return BPMNModelUtils.getOperation(this, get("operationRef").toValue());
    }

    /**
     * The message messageRef names, or null.
     */
    public Message getMessage() {
        String ref = get("messageRef").toValue();
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        // Both an empty messageRef and a missing definitions root yield null instead of a lookup;
        // e.g. with no messageRef attribute, ref is "" and null is returned without calling
        // getMessage.
        return (ref.isEmpty() || definitions == null) ? null : definitions.getMessage(ref);
    }

}

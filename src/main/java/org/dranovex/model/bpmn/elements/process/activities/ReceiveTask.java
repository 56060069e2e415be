/*
 * Models a receiveTask by adding four attributes to Task: implementation, instantiate, messageRef
 * and operationRef. Unlike SendTask it offers no lookup, so callers read the references as raw
 * attribute text through get.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A &lt;receiveTask implementation instantiate messageRef operationRef&gt;.
 */
public class ReceiveTask extends Task {

    private static final long serialVersionUID = 2407624409402913683L;

    public ReceiveTask(FlowElements parent) {
        super(parent, "receiveTask");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "implementation"));
        add(new XMLAttribute(this, "instantiate"));
        add(new XMLAttribute(this, "messageRef"));
        add(new XMLAttribute(this, "operationRef"));
    }

}

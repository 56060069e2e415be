/*
 * Models a businessRuleTask by appending an implementation attribute, kept as raw text, after the
 * structure Task builds.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A &lt;businessRuleTask implementation&gt;.
 */
public class BusinessRuleTask extends Task {

    private static final long serialVersionUID = -1669311787618151617L;

    public BusinessRuleTask(FlowElements parent) {
        super(parent, "businessRuleTask");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "implementation"));
    }

}

package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * An element of a process or subprocess (tFlowElement). Its parent is always the FlowElements of
 * its container.
 */
public abstract class FlowElement extends BaseElement {

    private static final long serialVersionUID = -2470167129544364870L;

    public FlowElement(FlowElements parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
    }

    @Override
    public FlowElements getParent() {
        // This cast has no check. It holds because the constructor only accepts a FlowElements
        // parent.
        return (FlowElements) parent;
    }

    public final String getName() {
        return get("name").toValue();
    }

}

package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

/**
 * A sequence flow between two flow nodes of the same container.
 */
public class SequenceFlow extends FlowElement {

    private static final long serialVersionUID = -6018345914806927615L;

    public SequenceFlow(FlowElements parent) {
        super(parent, "sequenceFlow");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "sourceRef"));
        add(new XMLAttribute(this, "targetRef"));
        add(new XMLAttribute(this, "isImmediate"));
        add(new XMLTextElement(this, "conditionExpression"));
    }

    public final String getSourceRef() {
        return get("sourceRef").toValue();
    }

    public final String getTargetRef() {
        return get("targetRef").toValue();
    }

    /**
     * The node named by sourceRef in the same container, or null.
     */
    public FlowNode getSourceFlowNode() {
        return getFlowNode(getSourceRef());
    }

    /**
     * The node named by targetRef in the same container, or null.
     */
    public FlowNode getTargetFlowNode() {
        return getFlowNode(getTargetRef());
    }

    private FlowNode getFlowNode(String id) {
        // A detached flow has no container to look in.
        if (getParent() == null) {
            return null;
        }
        XMLElement e = getParent().getFlowElement(id);
        // A ref that names an element other than a node, such as another sequence flow, yields
        // null rather than a ClassCastException.
        return (e instanceof FlowNode) ? (FlowNode) e : null;
    }

}

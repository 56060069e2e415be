package org.dranovex.model.bpmn.elements.core.common;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;

/**
 * A flow element that sequence flows connect: an activity, an event or a gateway. Its flows are
 * derived from the sourceRef/targetRef of the sequence flows and message flows of the model.
 */
public abstract class FlowNode extends FlowElement {

    private static final long serialVersionUID = 5624790135961207361L;

    public FlowNode(FlowElements parent, String type) {
        super(parent, type);
    }

    /**
     * The sequence flows of the same container whose targetRef is this node, in document order.
     * The items are the model's own objects.
     */
    public List<SequenceFlow> getIncomingSequenceFlows() {
        List<SequenceFlow> list = new ArrayList<>();
        // A node without a parent container has no sequence flows, and the result is an empty
        // list, never null.
        if (getParent() != null) {
            for (XMLElement e : getParent().getXMLElements()) {
                // Compared with String.equals on this node's id, so only flows whose targetRef is
                // exactly the id count. A fresh list is built on every call, so changing it leaves
                // the model as it is.
                if (e instanceof SequenceFlow && getId().equals(((SequenceFlow) e).getTargetRef())) {
                    list.add((SequenceFlow) e);
                }
            }
        }
        return list;
    }

    /**
     * The sequence flows of the same container whose sourceRef is this node, in document order.
     */
    public List<SequenceFlow> getOutgoingSequenceFlows() {
        // Same scan as the incoming flows, with sourceRef in place of targetRef.
        List<SequenceFlow> list = new ArrayList<>();
        if (getParent() != null) {
            for (XMLElement e : getParent().getXMLElements()) {
                if (e instanceof SequenceFlow && getId().equals(((SequenceFlow) e).getSourceRef())) {
                    list.add((SequenceFlow) e);
                }
            }
        }
        return list;
    }

    /**
     * The message flows of the definitions' collaborations whose targetRef names this node.
     */
    public List<MessageFlow> getIncomingMessageFlows() {
        List<MessageFlow> list = new ArrayList<>();
        // Message flows are looked up across the whole definitions, not in the parent container.
        // isSameRef decides how a ref matches the id.
        for (MessageFlow messageFlow : BPMNModelUtils.getMessageFlows(BPMNModelUtils.getDefinitions(this))) {
            if (BPMNModelUtils.isSameRef(messageFlow.getTargetRef(), getId())) {
                list.add(messageFlow);
            }
        }
        return list;
    }

    /**
     * The message flows of the definitions' collaborations whose sourceRef names this node.
     */
    public List<MessageFlow> getOutgoingMessageFlows() {
        List<MessageFlow> list = new ArrayList<>();
        for (MessageFlow messageFlow : BPMNModelUtils.getMessageFlows(BPMNModelUtils.getDefinitions(this))) {
            if (BPMNModelUtils.isSameRef(messageFlow.getSourceRef(), getId())) {
                list.add(messageFlow);
            }
        }
        return list;
    }

}

package org.dranovex.model.bpmn.elements.events;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.DataOutputAssociations;
import org.dranovex.model.bpmn.elements.process.data.DataOutputs;

/**
 * The base of start, boundary and intermediate catch events (tCatchEvent): the data outputs the
 * caught event fills, their associations and the event definitions.
 */
public abstract class CatchEvent extends Event {

    private static final long serialVersionUID = -6300018418520126121L;

    public CatchEvent(FlowElements parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // These are added in the order of the tCatchEvent sequence: data outputs, their
        // associations, then definitions and definition refs.
        add(new DataOutputs(this));
        add(new DataOutputAssociations(this));
        add(new EventDefinitions(this));
        add(new EventDefinitionRefs(this));
    }

    public final DataOutputs getDataOutputs() {
        return (DataOutputs) get("dataOutputs");
    }

    public List<XMLElement> getDataOutputList() {
        return getDataOutputs().getXMLElements();
    }

    /**
     * The data output with that id, or null.
     */
    public DataOutput getDataOutput(String id) {
        return (DataOutput) getDataOutputs().getCollectionElement(id);
    }

    /**
     * The first data output whose itemSubjectRef names the item definition itemRef names, or null.
     */
    public DataOutput getDataOutputByItemRef(String itemRef) {
        for (XMLElement e : getDataOutputList()) {
            // Every child of dataOutputs is cast to DataOutput. The first match in document order
            // wins.
            if (BPMNModelUtils.isSameRef(((DataOutput) e).getItemSubjectRef(), itemRef)) {
                return (DataOutput) e;
            }
        }
        return null;
    }

    public List<XMLElement> getDataOutputAssociationList() {
        return ((DataOutputAssociations) get("dataOutputAssociations")).getXMLElements();
    }

    /**
     * The exclusive event-based gateway that an incoming sequence flow comes from, or null. A
     * gateway of type Parallel does not count.
     */
    public EventBasedGateway isUsedInExclusiveEventGateway() {
        // Only incoming sequence flows are checked, in the order getIncomingSequenceFlows gives.
        // The first exclusive event-based source is returned.
        for (SequenceFlow flow : getIncomingSequenceFlows()) {
            FlowNode source = flow.getSourceFlowNode();
            // instanceof also rules out a null source node.
            if (source instanceof EventBasedGateway && ((EventBasedGateway) source).isExclusive()) {
                return (EventBasedGateway) source;
            }
        }
        return null;
    }

}

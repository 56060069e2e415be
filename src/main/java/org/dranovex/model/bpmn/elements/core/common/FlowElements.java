package org.dranovex.model.bpmn.elements.core.common;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CompensateEventDefinition;
import org.dranovex.model.bpmn.elements.events.EndEvent;
import org.dranovex.model.bpmn.elements.events.IntermediateCatchEvent;
import org.dranovex.model.bpmn.elements.events.IntermediateThrowEvent;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.gateways.ComplexGateway;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.gateways.ExclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.InclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.ParallelGateway;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.ReceiveTask;
import org.dranovex.model.bpmn.elements.process.activities.ScriptTask;
import org.dranovex.model.bpmn.elements.process.activities.SendTask;
import org.dranovex.model.bpmn.elements.process.activities.ServiceTask;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.activities.Task;
import org.dranovex.model.bpmn.elements.process.data.DataObject;
import org.dranovex.model.bpmn.elements.process.data.DataObjectReference;
import org.dranovex.model.bpmn.elements.process.data.DataStoreReference;
import org.dranovex.model.bpmn.elements.process.humaninteraction.UserTask;

/**
 * The flow elements of a process or subprocess. In XML they are direct children of the
 * container; items are keyed by id. The owner (getParent()) is the BPMNProcess or SubProcess.
 */
public class FlowElements extends XMLFactoryElement {

    private static final long serialVersionUID = -4342937950569213571L;

    public FlowElements(XMLElement parent) {
        // The container reaches this collection under the key "flowElements", even though its
        // items sit directly in the container in XML.
        super(parent, "flowElements");
    }

    @Override
    public XMLElement generateNewElement() {
        // The type set on this factory decides which element is built, so set it before calling.
        // Any other type yields null.
        switch (type) {
        case "sequenceFlow":
            return new SequenceFlow(this);
        case "task":
            return new Task(this);
        case "manualTask":
            // A manual task runs like a plain task; it keeps its own tag name.
            return new Task(this, "manualTask");
        case "userTask":
            return new UserTask(this);
        case "scriptTask":
            return new ScriptTask(this);
        case "serviceTask":
            return new ServiceTask(this);
        case "sendTask":
            return new SendTask(this);
        case "receiveTask":
            return new ReceiveTask(this);
        case "businessRuleTask":
            return new BusinessRuleTask(this);
        case "subProcess":
            // Event subprocesses are built as SubProcess too; isTriggeredByEvent tells them apart
            // later.
            return new SubProcess(this);
        case "callActivity":
            return new CallActivity(this);
        case "startEvent":
            return new StartEvent(this);
        case "endEvent":
            return new EndEvent(this);
        case "boundaryEvent":
            // Boundary events are siblings of the activity they attach to, so they are built in
            // this same collection.
            return new BoundaryEvent(this);
        case "intermediateCatchEvent":
            return new IntermediateCatchEvent(this);
        case "intermediateThrowEvent":
            return new IntermediateThrowEvent(this);
        case "exclusiveGateway":
            return new ExclusiveGateway(this);
        case "parallelGateway":
            return new ParallelGateway(this);
        case "inclusiveGateway":
            return new InclusiveGateway(this);
        case "eventBasedGateway":
            return new EventBasedGateway(this);
        case "complexGateway":
            return new ComplexGateway(this);
        // Data objects are stored here like flow elements, but getFlowElement returns null for
        // them because they are not FlowElements.
        case "dataObject":
            return new DataObject(this);
        case "dataObjectReference":
            return new DataObjectReference(this);
        case "dataStoreReference":
            return new DataStoreReference(this);
        default:
            return null;
        }
    }

    /**
     * The direct flow element with that id, or null. Nested subprocesses are not searched, and a
     * data object (not a flow element here) gives null.
     */
    public FlowElement getFlowElement(String id) {
        // The lookup is by id exactly as stored, with no prefix stripped, so callers pass a local
        // id.
        XMLElement e = getCollectionElement(id);
        return (e instanceof FlowElement) ? (FlowElement) e : null;
    }

    /**
     * The direct subprocesses with triggeredByEvent="true", in document order.
     */
    public List<SubProcess> getEventSubProcesses() {
        List<SubProcess> list = new ArrayList<>();
        for (XMLElement e : getXMLElements()) {
            // Only direct children are checked. An event subprocess nested inside a plain
            // subprocess belongs to that subprocess's own list.
            if (e instanceof SubProcess && ((SubProcess) e).isTriggeredByEvent()) {
                list.add((SubProcess) e);
            }
        }
        return list;
    }

    /**
     * The first direct event subprocess with a start event that has a compensate event
     * definition, or null.
     */
    public SubProcess getCompensationEventSubProcess() {
        // Event subprocesses are tried in document order, and the first start event with a
        // compensate definition decides the result.
        for (SubProcess subProcess : getEventSubProcesses()) {
            for (XMLElement e : subProcess.getFlowElementList()) {
                if (e instanceof StartEvent) {
                    // Every definition of the start event is checked, so it counts if any one of
                    // them is a compensate definition.
                    for (XMLElement eventDefinition : ((StartEvent) e).getAllEventDefinitionList()) {
                        if (eventDefinition instanceof CompensateEventDefinition) {
                            return subProcess;
                        }
                    }
                }
            }
        }
        return null;
    }

}

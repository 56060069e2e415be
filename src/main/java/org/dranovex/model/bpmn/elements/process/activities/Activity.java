package org.dranovex.model.bpmn.elements.process.activities;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociations;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.DataOutputAssociations;
import org.dranovex.model.bpmn.elements.process.data.InputOutputSpecification;

/**
 * The base of tasks, subprocesses and call activities (tActivity): data inputs and outputs in
 * ioSpecification, data associations and loop characteristics.
 */
public abstract class Activity extends FlowNode {

    /**
     * Besides the inherited FlowNode structure, each getter finds its child by the XML name passed
     * here, so renaming a child's type breaks the matching get call.
     */
    private static final long serialVersionUID = -8164938412474744390L;

    public Activity(FlowElements parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "isForCompensation"));
        add(new XMLAttribute(this, "startQuantity"));
        add(new XMLAttribute(this, "completionQuantity"));
        add(new XMLAttribute(this, "default"));
        add(new InputOutputSpecification(this));
        add(new DataInputAssociations(this));
        add(new DataOutputAssociations(this));
        // Both loop kinds are always present as children; which one the XML actually holds is told
        // by isEmpty in getLoopCharacteristics.
        add(new StandardLoopCharacteristics(this));
        add(new MultiInstanceLoopCharacteristics(this));
    }

    public final InputOutputSpecification getIoSpecification() {
        // The cast holds because fillStructure adds an InputOutputSpecification under the name
        // ioSpecification.
        return (InputOutputSpecification) get("ioSpecification");
    }

    /**
     * The boundary events of the same container attached to this activity, in document order.
     */
    public Set<BoundaryEvent> getBoundaryEvents() {
        Set<BoundaryEvent> set = new LinkedHashSet<>();
        // A detached activity has no container to scan, so the set stays empty rather than
        // failing.
        if (getParent() != null) {
            for (XMLElement e : getParent().getXMLElements()) {
                // Boundary events are siblings of the activity, not children, so only this
                // container is scanned; an event in another container is not found.
                if (e instanceof BoundaryEvent && BPMNModelUtils.isSameRef(((BoundaryEvent) e).getAttachedToRef(), getId())) {
                    set.add((BoundaryEvent) e);
                }
            }
        }
        return set;
    }

    /**
     * The multi-instance or standard loop characteristics present in the XML, or null. An
     * element with no attribute and no content counts as absent.
     */
    public LoopCharacteristics getLoopCharacteristics() {
        LoopCharacteristics loopCharacteristics = (LoopCharacteristics) get("multiInstanceLoopCharacteristics");
        // Multi-instance wins when both are filled in; the standard loop is read only when
        // multi-instance is empty.
        if (loopCharacteristics.isEmpty()) {
            loopCharacteristics = (LoopCharacteristics) get("standardLoopCharacteristics");
        }
        return loopCharacteristics.isEmpty() ? null : loopCharacteristics;
    }

    public List<XMLElement> getDataInputAssociationList() {
        return ((DataInputAssociations) get("dataInputAssociations")).getXMLElements();
    }

    public List<XMLElement> getDataOutputAssociationList() {
        return ((DataOutputAssociations) get("dataOutputAssociations")).getXMLElements();
    }

    /**
     * The data input of ioSpecification with that id, or null.
     */
    public DataInput getDataInput(String id) {
        return (DataInput) getIoSpecification().getDataInputs().getCollectionElement(id);
    }

    /**
     * The data output of ioSpecification with that id, or null.
     */
    public DataOutput getDataOutput(String id) {
        return (DataOutput) getIoSpecification().getDataOutputs().getCollectionElement(id);
    }

    /**
     * The first data input whose itemSubjectRef names the item definition itemRef names, or null.
     */
    public DataInput getDataInputByItemRef(String itemRef) {
        // Each input is compared through isSameRef, not by plain string equality.
        for (XMLElement e : getIoSpecification().getDataInputs().getXMLElements()) {
            if (BPMNModelUtils.isSameRef(((DataInput) e).getItemSubjectRef(), itemRef)) {
                return (DataInput) e;
            }
        }
        return null;
    }

    /**
     * The first data output whose itemSubjectRef names the item definition itemRef names, or null.
     */
    public DataOutput getDataOutputByItemRef(String itemRef) {
        for (XMLElement e : getIoSpecification().getDataOutputs().getXMLElements()) {
            if (BPMNModelUtils.isSameRef(((DataOutput) e).getItemSubjectRef(), itemRef)) {
                return (DataOutput) e;
            }
        }
        return null;
    }

    /**
     * The first data output with that name, or null.
     */
    public DataOutput getDataOutputByName(String name) {
        for (XMLElement e : getIoSpecification().getDataOutputs().getXMLElements()) {
            // Unlike the id and itemRef lookups, the name is compared with plain equals:
            // case-sensitive and untrimmed.
            if (((DataOutput) e).getName().equals(name)) {
                return (DataOutput) e;
            }
        }
        return null;
    }

}

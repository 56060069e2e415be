package org.dranovex.model.bpmn.elements.events;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociations;
import org.dranovex.model.bpmn.elements.process.data.DataInputs;

/**
 * The base of end and intermediate throw events (tThrowEvent): the data inputs the thrown event
 * carries, their associations and the event definitions.
 */
public abstract class ThrowEvent extends Event {

    private static final long serialVersionUID = -3353392197599882345L;

    public ThrowEvent(FlowElements parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // These are added in the order of the tThrowEvent sequence: data inputs, their
        // associations, then definitions and definition refs.
        add(new DataInputs(this));
        add(new DataInputAssociations(this));
        add(new EventDefinitions(this));
        add(new EventDefinitionRefs(this));
    }

    public final DataInputs getDataInputs() {
        return (DataInputs) get("dataInputs");
    }

    public List<XMLElement> getDataInputList() {
        return getDataInputs().getXMLElements();
    }

    /**
     * The data input with that id, or null.
     */
    public DataInput getDataInput(String id) {
        return (DataInput) getDataInputs().getCollectionElement(id);
    }

    /**
     * The first data input whose itemSubjectRef names the item definition itemRef names, or null.
     */
    public DataInput getDataInputByItemRef(String itemRef) {
        for (XMLElement e : getDataInputList()) {
            // Every child of dataInputs is cast to DataInput. The first match in document order
            // wins.
            if (BPMNModelUtils.isSameRef(((DataInput) e).getItemSubjectRef(), itemRef)) {
                return (DataInput) e;
            }
        }
        return null;
    }

    public List<XMLElement> getDataInputAssociationList() {
        return ((DataInputAssociations) get("dataInputAssociations")).getXMLElements();
    }

    /**
     * The message of this event's first message event definition, or null. A throw event has no
     * messageRef of its own.
     */
    public Message getMessage() {
        // Inline definitions come first, so an inline message definition wins over a referenced
        // one. Other definition kinds are skipped.
        for (XMLElement eventDefinition : getAllEventDefinitionList()) {
            if (eventDefinition instanceof MessageEventDefinition) {
                // This returns from the first message definition even when its messageRef resolves
                // to null. Later message definitions are not tried.
                return ((MessageEventDefinition) eventDefinition).getMessage();
            }
        }
        return null;
    }

}

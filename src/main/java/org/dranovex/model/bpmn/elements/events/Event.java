package org.dranovex.model.bpmn.elements.events;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;

/**
 * The base of all events (tEvent). The catch and throw events declare the eventDefinitions and
 * eventDefinitionRefs children that the lists below read.
 */
public abstract class Event extends FlowNode {

    private static final long serialVersionUID = 1841287070859059705L;

    public Event(FlowElements parent, String type) {
        super(parent, type);
    }

    /**
     * True only for the start event of an event subprocess; see StartEvent.
     */
    public boolean isStartEventOfEventSubProcess() {
        // Only StartEvent overrides this. Every other event returns false.
        return false;
    }

    /**
     * The event definitions written inside this event, in document order.
     */
    public List<XMLElement> getEventDefinitionList() {
        return ((EventDefinitions) get("eventDefinitions")).getXMLElements();
    }

    /**
     * The event definitions inside this event, followed by the root-level definitions named by
     * eventDefinitionRef, in document order. A reference that names no definition is left out.
     */
    public List<XMLElement> getAllEventDefinitionList() {
        List<XMLElement> list = getEventDefinitionList();
        // Each ref is a child text element whose text is the id of a root-level event definition.
        for (XMLElement ref : ((EventDefinitionRefs) get("eventDefinitionRefs")).getXMLElements()) {
            // The ref is trimmed before the lookup, so whitespace around the id does not matter.
            XMLElement eventDefinition = BPMNModelUtils.getDefinitions(this).getEventDefinition(ref.toValue().trim());
            if (eventDefinition != null) {
                list.add(eventDefinition);
            }
        }
        return list;
    }

}

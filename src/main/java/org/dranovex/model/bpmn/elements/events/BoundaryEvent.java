package org.dranovex.model.bpmn.elements.events;

import java.util.List;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A catch event attached to an activity of the same flow elements.
 */
public class BoundaryEvent extends CatchEvent {

    private static final long serialVersionUID = -6069529727168706703L;

    public BoundaryEvent(FlowElements parent) {
        super(parent, "boundaryEvent");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "attachedToRef"));
        // The default is "true", so an absent attribute reads as interrupting.
        add(new XMLAttribute(this, "cancelActivity", "true"));
    }

    /**
     * The id of the host activity; a prefix of the QName is dropped.
     */
    public String getAttachedToRef() {
        return BPMNModelUtils.getLocalPart(get("attachedToRef").toValue());
    }

    /**
     * True (the default) for an interrupting boundary event.
     */
    public boolean cancelActivity() {
        // parseBoolean ignores case and gives false for anything but "true", so "yes" reads as
        // non-interrupting.
        return Boolean.parseBoolean(get("cancelActivity").toValue().trim());
    }

    /**
     * The first event definition, or null when there is none.
     */
    public XMLElement getEventDefinition() {
        List<XMLElement> list = getAllEventDefinitionList();
        // Inline definitions come before referenced ones, so an inline definition is the one
        // returned.
        return list.isEmpty() ? null : list.get(0);
    }

}

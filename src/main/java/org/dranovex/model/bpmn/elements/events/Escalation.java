package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A root escalation; its code is what throw and catch events match on.
 */
public class Escalation extends BaseElement {

    private static final long serialVersionUID = -8279233522115648079L;

    public Escalation(XMLElement parent) {
        super(parent, "escalation");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        // escalationCode, not name or id, is the match key. getEscalationCode returns it as
        // stored, with no trim.
        add(new XMLAttribute(this, "escalationCode"));
        add(new XMLAttribute(this, "structureRef"));
    }

    /**
     * The escalation code, "" when absent.
     */
    public final String getEscalationCode() {
        return get("escalationCode").toValue();
    }

}

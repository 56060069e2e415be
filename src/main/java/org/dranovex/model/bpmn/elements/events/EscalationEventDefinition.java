/*
 * Holds an escalation event definition. getEscalation resolves escalationRef against the enclosing
 * definitions to find the root Escalation that it names.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;

public class EscalationEventDefinition extends EventDefinition {

    private static final long serialVersionUID = -8658405363711082043L;

    public EscalationEventDefinition(XMLElement parent) {
        super(parent, "escalationEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "escalationRef"));
    }

    public final String getEscalationRef() {
        // The raw attribute is returned unchanged, with any QName prefix left in place.
        return get("escalationRef").toValue();
    }

    /**
     * The root escalation escalationRef names, or null.
     */
    public Escalation getEscalation() {
        // The result comes straight from Definitions.getEscalation, using the ref string exactly
        // as written.
        return BPMNModelUtils.getDefinitions(this).getEscalation(getEscalationRef());
    }

}

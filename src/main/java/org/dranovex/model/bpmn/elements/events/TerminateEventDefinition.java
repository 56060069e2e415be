/*
 * Models a terminateEventDefinition; it overrides nothing, so it carries only what EventDefinition
 * supplies.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLElement;

public class TerminateEventDefinition extends EventDefinition {

    private static final long serialVersionUID = -4851028542509407422L;

    public TerminateEventDefinition(XMLElement parent) {
        super(parent, "terminateEventDefinition");
    }

}

package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

/**
 * The event definitions written inside an event.
 */
public class EventDefinitions extends XMLFactoryElement {

    private static final long serialVersionUID = 9036216358874372441L;

    public EventDefinitions(XMLElement parent) {
        super(parent, "eventDefinitions");
    }

    @Override
    public XMLElement generateNewElement() {
        // The type set on this factory decides which definition is built.
        return newEventDefinition(this, type);
    }

    /**
     * The event definition for the tag name, under the given parent; null for any other tag.
     * Also used by the root elements of the definitions.
     */
    public static XMLElement newEventDefinition(XMLElement parent, String type) {
        // The match is exact and case-sensitive, so "bpmn:timerEventDefinition" falls to default.
        // A null type throws NullPointerException in a String switch.
        switch (type) {
        case "timerEventDefinition":
            return new TimerEventDefinition(parent);
        case "signalEventDefinition":
            return new SignalEventDefinition(parent);
        case "escalationEventDefinition":
            return new EscalationEventDefinition(parent);
        case "conditionalEventDefinition":
            return new ConditionalEventDefinition(parent);
        case "messageEventDefinition":
            return new MessageEventDefinition(parent);
        case "errorEventDefinition":
            return new ErrorEventDefinition(parent);
        case "compensateEventDefinition":
            return new CompensateEventDefinition(parent);
        case "linkEventDefinition":
            return new LinkEventDefinition(parent);
        case "terminateEventDefinition":
            return new TerminateEventDefinition(parent);
        default:
            // Callers get null for an unknown tag and must handle it.
            return null;
        }
    }

}

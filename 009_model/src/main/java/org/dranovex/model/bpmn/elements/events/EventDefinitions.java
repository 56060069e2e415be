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
        // The type set on this factory decides which definition is built. Any other type yields
        // null.
        switch (type) {
        case "timerEventDefinition":
            return new TimerEventDefinition(this);
        case "signalEventDefinition":
            return new SignalEventDefinition(this);
        case "escalationEventDefinition":
            return new EscalationEventDefinition(this);
        case "conditionalEventDefinition":
            return new ConditionalEventDefinition(this);
        case "messageEventDefinition":
            return new MessageEventDefinition(this);
        case "errorEventDefinition":
            return new ErrorEventDefinition(this);
        case "compensateEventDefinition":
            return new CompensateEventDefinition(this);
        case "linkEventDefinition":
            return new LinkEventDefinition(this);
        case "terminateEventDefinition":
            return new TerminateEventDefinition(this);
        default:
            return null;
        }
    }

}

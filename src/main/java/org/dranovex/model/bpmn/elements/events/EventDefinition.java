package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * The base of the event definitions (tEventDefinition). A definition sits inside an event or, to
 * be named by eventDefinitionRef, among the root elements of the definitions.
 */
public abstract class EventDefinition extends BaseElement {

    private static final long serialVersionUID = 5976948205808604321L;

    /**
     * type is the tag name, such as "timerEventDefinition", which
     * EventDefinitions.newEventDefinition switches on.
     */
    public EventDefinition(XMLElement parent, String type) {
        super(parent, type);
    }

}

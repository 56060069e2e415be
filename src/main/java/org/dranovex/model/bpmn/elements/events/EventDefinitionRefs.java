/*
 * Collects an event's eventDefinitionRef children as plain text elements.
 * Event.getAllEventDefinitionList trims each value and looks it up among the definitions.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

/**
 * The eventDefinitionRef children of an event: references to root-level event definitions.
 */
public class EventDefinitionRefs extends XMLCollectionElement {

    private static final long serialVersionUID = -5508611979474101750L;

    public EventDefinitionRefs(XMLElement parent) {
        super(parent, "eventDefinitionRefs");
    }

    @Override
    public XMLElement generateNewElement() {
        // Each ref is a bare XMLTextElement whose text is the referenced id. It needs no class of
        // its own.
        return new XMLTextElement(this, getElementName());
    }

    @Override
    public String getElementName() {
        return "eventDefinitionRef";
    }

}

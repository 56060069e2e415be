/*
 * Models a root signal element with name and structureRef attributes;
 * SignalEventDefinition.getSignal resolves its signalRef to one of these through the definitions.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A root signal; its name is what throw and catch events match on.
 */
public class Signal extends BaseElement {

    private static final long serialVersionUID = -1109640514557413054L;

    public Signal(XMLElement parent) {
        super(parent, "signal");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "structureRef"));
    }

    public final String getName() {
        // The name is returned as stored, with no trim applied.
        return get("name").toValue();
    }

}

/*
 * Models an intermediateThrowEvent element; its data inputs, associations and event definitions
 * all come from ThrowEvent, given only the fixed element name.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.bpmn.elements.core.common.FlowElements;

public class IntermediateThrowEvent extends ThrowEvent {

    private static final long serialVersionUID = 8527386852080920235L;

    public IntermediateThrowEvent(FlowElements parent) {
        super(parent, "intermediateThrowEvent");
    }

}

/*
 * An end event that takes all of its structure and behaviour from ThrowEvent.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.bpmn.elements.core.common.FlowElements;

public class EndEvent extends ThrowEvent {

    private static final long serialVersionUID = -5256557426685623931L;

    public EndEvent(FlowElements parent) {
        super(parent, "endEvent");
    }

}

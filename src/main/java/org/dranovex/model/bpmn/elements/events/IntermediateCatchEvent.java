/*
 * Models an intermediateCatchEvent element, adding nothing to CatchEvent beyond its fixed element
 * name and parent container.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.bpmn.elements.core.common.FlowElements;

public class IntermediateCatchEvent extends CatchEvent {

    private static final long serialVersionUID = 1751790913397707179L;

    public IntermediateCatchEvent(FlowElements parent) {
        super(parent, "intermediateCatchEvent");
    }

}

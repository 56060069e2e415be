/*
 * Models a participant (a pool), adding name and processRef attributes to those BaseElement
 * registers. MessageFlow.getTargetElement returns one when a message flow targets it.
 */
package org.dranovex.model.bpmn.elements.collaboration;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A &lt;participant name processRef&gt; (a pool) of a collaboration.
 */
public class Participant extends BaseElement {

    private static final long serialVersionUID = 1876361460431957372L;

    public Participant(XMLElement parent) {
        super(parent, "participant");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "processRef"));
    }

}

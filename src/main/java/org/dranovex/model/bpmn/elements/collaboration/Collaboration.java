/*
 * Models a collaboration element. fillStructure registers name and isClosed attributes plus
 * Participants and MessageFlows collections, and the getters fetch those collections back by their
 * child names.
 */
package org.dranovex.model.bpmn.elements.collaboration;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A root element &lt;collaboration&gt; with its participants and message flows.
 */
public class Collaboration extends BaseElement {

    private static final long serialVersionUID = 6405624893373357254L;

    public Collaboration(XMLElement parent) {
        super(parent, "collaboration");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "isClosed"));
        add(new Participants(this));
        add(new MessageFlows(this));
    }

    public final Participants getParticipants() {
        // The key must match the name Participants passes to its super constructor, or the cast
        // gets null.
        return (Participants) get("participants");
    }

    public final MessageFlows getMessageFlows() {
        return (MessageFlows) get("messageFlows");
    }

}

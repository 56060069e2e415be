package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A root element &lt;message name itemRef&gt;.
 */
public class Message extends BaseElement {

    private static final long serialVersionUID = 8845125337709421306L;

    public Message(XMLElement parent) {
        super(parent, "message");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "itemRef"));
    }

    /**
     * The raw itemRef, the reference of the ItemDefinition the message carries.
     */
    public final String getItemRef() {
        // Returned as written, possibly with a prefix such as "tns:".
        // Definitions.getItemDefinition resolves it to the item definition.
        return get("itemRef").toValue();
    }

}

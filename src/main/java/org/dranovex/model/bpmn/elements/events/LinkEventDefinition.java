package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

public class LinkEventDefinition extends EventDefinition {

    private static final long serialVersionUID = 4145375506315214608L;

    public LinkEventDefinition(XMLElement parent) {
        super(parent, "linkEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // The pairing is by name, not by id, so a throw and a catch link match when their names
        // are equal.
        add(new XMLAttribute(this, "name"));
    }

    /**
     * The link name that pairs a link throw event with its catch event.
     */
    public final String getName() {
        return get("name").toValue();
    }

}

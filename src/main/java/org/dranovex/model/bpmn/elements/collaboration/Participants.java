/*
 * Holds a collaboration's participants, each built as a Participant owned by this collection under
 * the "participant" tag and found by id through getCollectionElement.
 */
package org.dranovex.model.bpmn.elements.collaboration;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Participants extends XMLCollectionElement {

    private static final long serialVersionUID = -2330474360516125466L;

    public Participants(XMLElement parent) {
        super(parent, "participants");
    }

    @Override
    public XMLElement generateNewElement() {
        return new Participant(this);
    }

    @Override
    public String getElementName() {
        return "participant";
    }

}

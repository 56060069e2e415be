/*
 * Holds a collaboration's message flows. generateNewElement builds each child as a MessageFlow
 * owned by this collection, written under the "messageFlow" tag.
 */
package org.dranovex.model.bpmn.elements.collaboration;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class MessageFlows extends XMLCollectionElement {

    private static final long serialVersionUID = 4937735316364120683L;

    public MessageFlows(XMLElement parent) {
        super(parent, "messageFlows");
    }

    @Override
    public XMLElement generateNewElement() {
        return new MessageFlow(this);
    }

    @Override
    public String getElementName() {
        return "messageFlow";
    }

}

/*
 * Collection of a data association's assignments. Each new member is an Assignment parented by
 * this collection, and each member's tag is the singular "assignment".
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Assignments extends XMLCollectionElement {

    private static final long serialVersionUID = 3510962370217469318L;

    public Assignments(XMLElement parent) {
        super(parent, "assignments");
    }

    @Override
    public XMLElement generateNewElement() {
        return new Assignment(this);
    }

    @Override
    public String getElementName() {
        return "assignment";
    }

}

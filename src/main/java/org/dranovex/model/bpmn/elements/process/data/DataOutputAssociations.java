/*
 * Collection of data output associations, typed "dataOutputAssociations". generateNewElement
 * builds each member as a DataOutputAssociation parented by this collection, and getElementName
 * gives the singular member tag.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DataOutputAssociations extends XMLCollectionElement {

    private static final long serialVersionUID = 8062512848183367437L;

    public DataOutputAssociations(XMLElement parent) {
        super(parent, "dataOutputAssociations");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DataOutputAssociation(this);
    }

    @Override
    public String getElementName() {
        return "dataOutputAssociation";
    }

}

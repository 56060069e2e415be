/*
 * Collection of data input associations, typed "dataInputAssociations". generateNewElement builds
 * each member as a DataInputAssociation parented by this collection, and getElementName gives the
 * singular member tag.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DataInputAssociations extends XMLCollectionElement {

    private static final long serialVersionUID = -5288745716047791254L;

    public DataInputAssociations(XMLElement parent) {
        super(parent, "dataInputAssociations");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DataInputAssociation(this);
    }

    @Override
    public String getElementName() {
        return "dataInputAssociation";
    }

}

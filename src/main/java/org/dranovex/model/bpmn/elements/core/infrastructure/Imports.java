/*
 * Holds the definitions' import entries as a collection. generateNewElement builds each entry as
 * an Import parented to this collection, and getElementName gives the child tag that is collected.
 */
package org.dranovex.model.bpmn.elements.core.infrastructure;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Imports extends XMLCollectionElement {

    private static final long serialVersionUID = 2939447794780416384L;

    public Imports(XMLElement parent) {
        super(parent, "imports");
    }

    @Override
    public XMLElement generateNewElement() {
        return new Import(this);
    }

    @Override
    public String getElementName() {
        return "import";
    }

}

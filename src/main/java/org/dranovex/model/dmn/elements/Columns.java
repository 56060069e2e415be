/*
 * Collection of table columns, each created as an information item under this collection.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Columns extends XMLCollectionElement {

    private static final long serialVersionUID = 5276603572699071075L;

    public Columns(XMLElement parent) {
        super(parent, "columns");
    }

    @Override
    public XMLElement generateNewElement() {
        // Each new column is an information item with element type "column", matching
        // getElementName.
        return new InformationItem(this, "column");
    }

    @Override
    public String getElementName() {
        return "column";
    }
}

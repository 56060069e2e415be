/*
 * Holds a list of references to objectives as a supportedObjectives element; its new entries are
 * DMNElementReference items named supportedObjective, matching getElementName().
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class SupportedObjectives extends XMLCollectionElement {

    private static final long serialVersionUID = 7742976553911545308L;

    public SupportedObjectives(XMLElement parent) {
        super(parent, "supportedObjectives");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DMNElementReference(this, "supportedObjective");
    }

    @Override
    public String getElementName() {
        return "supportedObjective";
    }
}

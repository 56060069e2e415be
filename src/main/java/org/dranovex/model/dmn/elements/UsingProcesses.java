/*
 * Holds a list of references to processes as a usingProcesses element; each new entry is a
 * DMNElementReference named usingProcess, the name getElementName() returns.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class UsingProcesses extends XMLCollectionElement {

    private static final long serialVersionUID = 3053583844572831736L;

    public UsingProcesses(XMLElement parent) {
        super(parent, "usingProcesses");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DMNElementReference(this, "usingProcess");
    }

    @Override
    public String getElementName() {
        return "usingProcess";
    }
}

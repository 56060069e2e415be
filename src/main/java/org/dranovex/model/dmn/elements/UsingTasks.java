/*
 * Holds a list of references to tasks as a usingTasks element; each new entry is a
 * DMNElementReference named usingTask, the name getElementName() returns.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class UsingTasks extends XMLCollectionElement {

    private static final long serialVersionUID = -5515617154762624273L;

    public UsingTasks(XMLElement parent) {
        super(parent, "usingTasks");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DMNElementReference(this, "usingTask");
    }

    @Override
    public String getElementName() {
        return "usingTask";
    }
}

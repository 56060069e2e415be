/*
 * Ordered collection of context entries owned by a context; it creates each new entry with itself
 * as parent.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class ContextEntries extends XMLCollectionElement {

    private static final long serialVersionUID = 3663839485184749281L;

    public ContextEntries(Context parent) {
        super(parent, "contextEntries");
    }

    @Override
    public XMLElement generateNewElement() {
        return new ContextEntry(this);
    }

    @Override
    public Context getParent() {
        return (Context) parent;
    }

    @Override
    public String getElementName() {
        // Child element name used for every entry in this collection.
        return "contextEntry";
    }
}

/*
 * Abstract base for artifact kinds: it adds nothing to the DMN element structure it inherits and
 * only forwards parent and type.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLElement;

public abstract class Artifact extends DMNElement {

    private static final long serialVersionUID = -6097640134895969252L;

    public Artifact(XMLElement parent, String type) {
        super(parent, type);
    }

}

/*
 * Base for DMN elements that carry a name attribute; subclasses call super.fillStructure() first,
 * so the name is added after DMNElement's own structure.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

public abstract class NamedElement extends DMNElement {

    private static final long serialVersionUID = -3936141006051112479L;

    public NamedElement(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
    }

    public final String getName() {
        return get("name").toValue();
    }

    /**
     * Writes the same name attribute that getName reads.
     */
    public final void setName(String name) {
        set("name", name);
    }
}

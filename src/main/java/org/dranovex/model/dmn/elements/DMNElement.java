/*
 * Common base for DMN elements, giving each one an id, a label, a description and extension
 * elements as children. Equality adds an id comparison to the inherited check, and the display
 * text prefers the label, falling back to the id.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLExtensionElement;
import org.dranovex.model.XMLTextElement;

public abstract class DMNElement extends XMLComplexElement {

    private static final long serialVersionUID = 4476916151885053944L;

    public DMNElement(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        // The getters below read these children by the keys given here: "id", "label",
        // "description" and "extensionElements".
        add(new XMLAttribute(this, "id"));
        add(new XMLAttribute(this, "label"));
        add(new XMLTextElement(this, "description"));
        add(new XMLExtensionElement(this, "extensionElements"));
    }

    public final String getId() {
        return get("id").toValue();
    }

    public final String getLabel() {
        return get("label").toValue();
    }

    public final String getDescription() {
        return get("description").toValue();
    }

    public final XMLExtensionElement getExtensionElements() {
        return (XMLExtensionElement) get("extensionElements");
    }

    public final void setId(String id) {
        set("id", id);
    }

    @Override
    public boolean equals(Object other) {
        // Ids are compared only when the inherited equality already holds, so two elements must
        // pass both checks to be equal.
        boolean b = super.equals(other);
        if (b) {
            DMNElement o = (DMNElement) other;
            b = getId().equals(o.getId());
        }
        return b;
    }

    @Override
    public String toString() {
        // An empty label falls back to the id, so a label of "" with id "d1" displays as "d1".
        return (getLabel().isEmpty()) ? getId() : getLabel();
    }

}

package org.dranovex.model.bpmn.elements.core.foundation;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLExtensionElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * The base of every BPMN element (tBaseElement): an id, documentation and extension elements.
 */
public abstract class BaseElement extends XMLComplexElement {

    private static final long serialVersionUID = 3301859176840226013L;

    public BaseElement(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        // The subclasses here call super.fillStructure() first, so id, documentation and
        // extensionElements come before their own parts.
        add(new XMLAttribute(this, "id"));
        add(new XMLTextElement(this, "documentation"));
        add(new XMLExtensionElement(this, "extensionElements"));
    }

    public final String getId() {
        return get("id").toValue();
    }

    /**
     * The target namespace of the definitions that hold this element, "" when there is none. An
     * element of an imported model gets the namespace of that model.
     */
    public String getNamespace() {
        // An element not under a definitions root yields "" instead of null, so callers can
        // compare namespaces without a null check.
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        return (definitions == null) ? "" : definitions.getTargetNamespace();
    }

    @Override
    public boolean equals(Object other) {
        boolean b = super.equals(other);
        if (b) {
            // The cast relies on super.equals having returned true.
            BaseElement o = (BaseElement) other;
            // Two elements are equal only if they also have the same id.
            b = getId().equals(o.getId());
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Built from the same two parts equals compares, so equal elements get equal hash codes.
        // An element whose id changes also changes its hash, and a hash set holding it no longer
        // finds it.
        return super.hashCode() * 31 + getId().hashCode();
    }

    @Override
    public String toString() {
        // Falls back to the id when the element has no name or an empty one.
        XMLElement name = get("name");
        return (name == null || name.toValue().isEmpty()) ? getId() : name.toValue();
    }

}

/*
 * Abstract base for elements of the decision requirements graph, tying each one to a DRGElements
 * parent and exposing its output variable.
 */
package org.dranovex.model.dmn.elements;

public abstract class DRGElement extends NamedElement {

    private static final long serialVersionUID = -8937569865085151844L;

    public DRGElement(DRGElements parent, String type) {
        super(parent, type);
    }

    @Override
    public DRGElements getParent() {
        return (DRGElements) parent;
    }

    /**
     * Gets variable
     *
     * @return InformationItem
     */
    public final InformationItem getVariable() {
        // Relies on the subclass adding a child keyed "variable" in fillStructure, as
        // BusinessKnowledgeModel does.
        return (InformationItem) get("variable");
    }
}

package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class InformationRequirements extends XMLCollectionElement {

    private static final long serialVersionUID = -1858843409422119106L;

    public InformationRequirements(Decision parent) {
        super(parent, "informationRequirements");
    }

    @Override
    public XMLElement generateNewElement() {
        return new InformationRequirement(this);
    }

    @Override
    public String getElementName() {
        return "informationRequirement";
    }

    /**
     * Adds the requirement keyed by its href, unless this exact instance is already present, as
     * AuthorityRequirements does; removal by "#"+id relies on this key.
     */
    @Override
    public void add(XMLElement e) {
        if (e == null) {
            return;
        }
        // This is an identity check, so an equal but distinct instance passes it.
        for (XMLElement e1 : elements.values()) {
            if (e1 == e) {
                return;
            }
        }
        InformationRequirement ir = (InformationRequirement) e;
        // The href must be set before add because it is the key. A later requirement with the same
        // href replaces the earlier one.
        elements.put(ir.getRequirement().getHref(), e);
        e.setParent(this);
    }
}

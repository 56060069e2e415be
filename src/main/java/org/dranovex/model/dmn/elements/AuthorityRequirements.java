/*
 * Keeps the authority requirements of a DRG element in a map keyed by each requirement's href. The
 * key is read at insertion time, so a requirement needs its reference set before it is added.
 * Removal by "#" plus id, as the business knowledge model does, then finds it.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

/**
 *  AuthorityRequirements
 *
 */
public class AuthorityRequirements extends XMLCollectionElement {

    private static final long serialVersionUID = 350764472413710916L;

    public AuthorityRequirements(DRGElement parent) {
        super(parent, "authorityRequirements");
    }

    @Override
    public XMLElement generateNewElement() {
        return new AuthorityRequirement(this);
    }

    @Override
    public DRGElement getParent() {
        return (DRGElement) parent;
    }

    @Override
    public String getElementName() {
        return "authorityRequirement";
    }

    /**
     * Adds the requirement keyed by its href, unless this exact instance is already present.
     */
    @Override
    public void add(XMLElement e) {
        if (e == null) {
            return;
        }
        // The duplicate check compares instances with ==, not equals, so an equal but distinct
        // requirement still gets through.
        for (XMLElement e1 : elements.values()) {
            if (e1 == e) {
                return;
            }
        }
        AuthorityRequirement ar = (AuthorityRequirement) e;
        // A second requirement with the same href, such as "#ks1", replaces the earlier map entry
        // rather than sitting beside it.
        elements.put(ar.getRequirement().getHref(), e);
        e.setParent(this);
    }

}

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
     * Entries are keyed by href, so the requirement must be set before add, and removal by "#"+id
     * relies on this key. Adding the same instance again is ignored. A different requirement with
     * an equal href replaces the earlier one.
     */
    @Override
    public void add(XMLElement element) {
        if (element == null) {
            return;
        }

        for (XMLElement e : elements.values()) {
            if (e == element) {
                return;
            }
        }

        AuthorityRequirement authorityRequirement = (AuthorityRequirement) element;
        elements.put(authorityRequirement.getRequirement().getHref(), authorityRequirement);
        authorityRequirement.setParent(this);
    }
}

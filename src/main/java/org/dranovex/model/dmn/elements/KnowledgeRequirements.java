package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class KnowledgeRequirements extends XMLCollectionElement {

    private static final long serialVersionUID = 860471608902826496L;

    public KnowledgeRequirements(DRGElement parent) {
        super(parent, "knowledgeRequirements");
    }

    @Override
    public XMLElement generateNewElement() {
        return new KnowledgeRequirement(this);
    }

    @Override
    public String getElementName() {
        return "knowledgeRequirement";
    }

    /**
     * Adds the requirement keyed by its href, unless this exact instance is already present, as
     * AuthorityRequirements does; removal by "#"+id relies on this key.
     */
    @Override
    public void add(XMLElement e) {
        // A null element is ignored and not stored.
        if (e == null) {
            return;
        }
        // Identity is checked, not equality. A different requirement with the same href replaces
        // the stored one under that key.
        for (XMLElement e1 : elements.values()) {
            if (e1 == e) {
                return;
            }
        }
        KnowledgeRequirement kr = (KnowledgeRequirement) e;
        // The key is the href at the time of adding. Changing the href afterwards leaves the
        // element under its old key.
        elements.put(kr.getRequirement().getHref(), e);
        e.setParent(this);
    }
}

/*
 * Models a knowledge source in the decision graph. To the DRGElement structure it adds a
 * locationURI attribute, authority requirements, a type text element and an owner reference.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLTextElement;

public class KnowledgeSource extends DRGElement {

    private static final long serialVersionUID = 8908028017403351959L;

    public KnowledgeSource(DRGElements parent) {
        super(parent, "knowledgeSource");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "locationURI"));
        add(new AuthorityRequirements(this));
        add(new XMLTextElement(this, "type"));
        add(new DMNElementReference(this, "owner"));
    }
}

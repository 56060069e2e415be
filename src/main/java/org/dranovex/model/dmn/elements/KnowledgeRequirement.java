/*
 * Models one knowledge requirement: a single requiredKnowledge reference whose local "#id" href
 * names a business knowledge model. setRequirement writes that href, and getRequiredKnowledge
 * resolves it through the enclosing Definitions.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.dmn.DMNModelUtils;

public class KnowledgeRequirement extends XMLComplexElement {

    private static final long serialVersionUID = 8448882843317857638L;

    public KnowledgeRequirement(KnowledgeRequirements parent) {
        super(parent, "knowledgeRequirement");
    }

    @Override
    protected void fillStructure() {
        add(new DMNElementReference(this, "requiredKnowledge"));
    }

    public final DMNElementReference getRequirement() {
        // The reference is found by its element name requiredKnowledge, as added in fillStructure.
        return (DMNElementReference) get("requiredKnowledge");
    }

    /**
     * Stores a local "#id" href.
     */
    public void setRequirement(String id) {
        getRequirement().setHref("#" + id);
    }

    /**
     * Returns null unless the href is local and names a business knowledge model.
     */
    public BusinessKnowledgeModel getRequiredKnowledge() {
        String href = getRequirement().getHref();
        if (href.startsWith("#")) {
            // substring(1) drops the "#", so "#bkm1" looks up the model with id bkm1.
            return DMNModelUtils.getDefinitions(parent).getBusinessKnowledgeModel(href.substring(1));
        } else {
            return null;
        }
    }
}

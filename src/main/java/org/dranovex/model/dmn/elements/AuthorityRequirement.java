/*
 * Links a DRG element to what it depends on through a choice of reference kinds. The chosen
 * reference element carries an href of the form "#id", and its element name tells whether it
 * points at a decision, an input or a knowledge source. The three resolvers strip the "#" and look
 * the id up in the enclosing definitions.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.dmn.DMNModelUtils;

/**
 * AuthorityRequirement
 *
 */
public class AuthorityRequirement extends XMLComplexElement {

    private static final long serialVersionUID = -6865144062387258650L;

    public AuthorityRequirement(AuthorityRequirements parent) {
        super(parent, "authorityRequirement");
    }

    @Override
    protected void fillStructure() {
        add(new RequirementTypes(this));
    }

    @Override
    public AuthorityRequirements getParent() {
        return (AuthorityRequirements) parent;
    }

    public final RequirementTypes getRequirementTypes() {
        return (RequirementTypes) get("RequirementTypes");
    }

    /**
     * Returns whichever reference element is currently chosen in the requirement-type choice, so
     * setRequirement writes to that choice only.
     */
    public final DMNElementReference getRequirement() {
        return getRequirementTypes().getChoosen();
    }

    /**
     * Prefixes "#", so id "d1" becomes href "#d1". The resolvers below strip it off again, and
     * AuthorityRequirements uses the full href as its key.
     */
    public void setRequirement(String id) {
        getRequirement().setHref("#" + id);
    }

    public final String getRequirementType() {
        return getRequirement().toName();
    }

    /**
     * Compares each choice's element name with the given type and selects the matching one. With
     * no match the current choice stays; if several matched, the last would win.
     */
    public void setRequirementType(String requirementType) {
        for (XMLElement e : getRequirementTypes().getChoices()) {
            if (e.toName().equals(requirementType)) {
                getRequirementTypes().setChoosen(e);
            }
        }
    }

    /**
     * Resolves only when the chosen kind is requiredDecision and the href is local. For example,
     * "#d1" looks up "d1"; any other kind or a non-"#" href yields null.
     */
    public Decision getRequiredDecision() {
        DMNElementReference ref = getRequirement();
        String href = ref.getHref();
        if (ref.toName().equals("requiredDecision") && href.startsWith("#")) {
            return DMNModelUtils.getDefinitions(parent).getDecision(href.substring(1));
        } else {
            return null;
        }
    }

    /**
     * Same rule as for decisions, but for requiredInput references resolved to input data.
     */
    public InputData getRequiredInput() {
        DMNElementReference ref = getRequirement();
        String href = ref.getHref();
        if (ref.toName().equals("requiredInput") && href.startsWith("#")) {
            return DMNModelUtils.getDefinitions(parent).getInputData(href.substring(1));
        } else {
            return null;
        }
    }

    /**
     * Same rule again, for requiredAuthority references resolved to knowledge sources.
     */
    public KnowledgeSource getRequiredAuthority() {
        DMNElementReference ref = getRequirement();
        String href = ref.getHref();
        if (ref.toName().equals("requiredAuthority") && href.startsWith("#")) {
            return DMNModelUtils.getDefinitions(parent).getKnowledgeSource(href.substring(1));
        } else {
            return null;
        }
    }
}

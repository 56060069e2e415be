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
        return (AuthorityRequirements)this.parent;
    }

    public final RequirementTypes getRequirementTypes() {
        return (RequirementTypes) get("RequirementTypes");
    }

    /**
     * The requirement is whichever RequirementTypes alternative is chosen. Its element name tells
     * which kind of requirement it is.
     */
    public final DMNElementReference getRequirement() {
        return getRequirementTypes().getChoosen();
    }

    /**
     * Writes into the currently chosen reference, so setRequirementType must run first. It stores
     * a local "#id" href.
     */
    public void setRequirement(String id) {
        getRequirement().setHref("#" + id);
    }

    public final String getRequirementType() {
        return getRequirement().toName();
    }

    /**
     * An unknown type leaves the current choice unchanged.
     */
    public void setRequirementType(String requirementType) {
        for (XMLElement e : getRequirementTypes().getChoices()) {
            if (e.toName().equals(requirementType)) {
                getRequirementTypes().setChoosen(e);
            }
        }
    }

    /**
     * Returns null unless the chosen reference is requiredDecision and its href is local. The id
     * after '#' is then looked up in the enclosing Definitions.
     */
    public Decision getRequiredDecision() {
        DMNElementReference requirement = getRequirement();
        String href = requirement.getHref();
        if (requirement.toName().equals("requiredDecision") && href.startsWith("#")) {
            // Requires this requirement to sit inside a Definitions tree.
            Definitions definitions = DMNModelUtils.getDefinitions(parent);
            return definitions.getDecision(href.substring(1));
        }
        return null;
    }

    public InputData getRequiredInput() {
        DMNElementReference requirement = getRequirement();
        String href = requirement.getHref();
        if (requirement.toName().equals("requiredInput") && href.startsWith("#")) {
            Definitions definitions = DMNModelUtils.getDefinitions(parent);
            return definitions.getInputData(href.substring(1));
        }
        return null;
    }

    public KnowledgeSource getRequiredAuthority() {
        DMNElementReference requirement = getRequirement();
        String href = requirement.getHref();
        if (requirement.toName().equals("requiredAuthority") && href.startsWith("#")) {
            Definitions definitions = DMNModelUtils.getDefinitions(parent);
            return definitions.getKnowledgeSource(href.substring(1));
        }
        return null;
    }

}

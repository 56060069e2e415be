/*
 * Models one information requirement of a decision. A RequirementTypes choice holds the reference,
 * and the name of the chosen reference says whether a decision or an input data is required.
 * setRequirementType picks the reference, setRequirement writes a local "#id" href into it, and
 * the getters resolve that href against the enclosing Definitions.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.dmn.DMNModelUtils;

/**
 * A requiredDecision or requiredInput reference; the choice is the one AuthorityRequirement uses.
 */
public class InformationRequirement extends XMLComplexElement {

    private static final long serialVersionUID = 1647392446136521683L;

    public InformationRequirement(InformationRequirements parent) {
        super(parent, "informationRequirement");
    }

    @Override
    protected void fillStructure() {
        add(new RequirementTypes(this));
    }

    public final DMNElementReference getRequirement() {
        // The choice is looked up by the name RequirementTypes gives itself, not by an XML element
        // name.
        return ((RequirementTypes) get("RequirementTypes")).getChoosen();
    }

    public void setRequirement(String id) {
        // Writes only into the reference chosen now, so call setRequirementType first; changing
        // the type afterwards leaves this href on the previously chosen reference.
        getRequirement().setHref("#" + id);
    }

    public void setRequirementType(String requirementType) {
        RequirementTypes types = (RequirementTypes) get("RequirementTypes");
        // Scans every choice without breaking, so "requiredInput" selects the second reference,
        // while an unknown name leaves the current choice unchanged.
        for (XMLElement e : types.getChoices()) {
            if (e.toName().equals(requirementType)) {
                types.setChoosen(e);
            }
        }
    }

    /**
     * Returns null unless the chosen reference is requiredDecision and its href is local.
     */
    public Decision getRequiredDecision() {
        DMNElementReference ref = getRequirement();
        String href = ref.getHref();
        if (ref.toName().equals("requiredDecision") && href.startsWith("#")) {
            // substring(1) drops the "#", so "#d1" looks up the decision with id d1.
            return DMNModelUtils.getDefinitions(parent).getDecision(href.substring(1));
        } else {
            return null;
        }
    }

    public InputData getRequiredInput() {
        DMNElementReference ref = getRequirement();
        String href = ref.getHref();
        if (ref.toName().equals("requiredInput") && href.startsWith("#")) {
            return DMNModelUtils.getDefinitions(parent).getInputData(href.substring(1));
        } else {
            return null;
        }
    }
}

package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLComplexChoiceElement;
import org.dranovex.model.XMLElement;

/**
 * The kind of a requirement: a reference named requiredDecision, requiredInput or
 * requiredAuthority. requiredDecision is chosen until another one is set. In XML only the chosen
 * reference is written, directly inside the requirement.
 */
public class RequirementTypes extends XMLComplexChoiceElement {

    private static final long serialVersionUID = -4344225849825134437L;

    public RequirementTypes(XMLElement parent) {
        super(parent, "RequirementTypes");
    }

    @Override
    protected void fillChoices() {
        // Every choice is a DMNElementReference. getChoosen relies on this for its cast, so any
        // choice added here must be one too.
        addChoice(new DMNElementReference(this, "requiredDecision"));
        addChoice(new DMNElementReference(this, "requiredInput"));
        addChoice(new DMNElementReference(this, "requiredAuthority"));
    }

    @Override
    public DMNElementReference getChoosen() {
        // The cast holds because fillChoices adds only DMNElementReference choices.
        return (DMNElementReference) super.getChoosen();
    }
}

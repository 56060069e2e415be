/*
 * DMN association artifact linking two elements. associationDirection is declared with "None", and
 * both ends are DMNElementReference children rather than plain attributes.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;

public class Association extends Artifact {

    private static final long serialVersionUID = 6871034133214720868L;

    public Association(Artifacts parent) {
        super(parent, "association");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "associationDirection", "None"));
        add(new DMNElementReference(this, "sourceRef"));
        add(new DMNElementReference(this, "targetRef"));
    }
}

/*
 * Models an organization unit in the business context, extending BusinessContextElement with lists
 * of references to the decisions it makes and the decisions it owns.
 */
package org.dranovex.model.dmn.elements;

public class OrganizationUnit extends BusinessContextElement {

    private static final long serialVersionUID = -260611047689320259L;

    public OrganizationUnit(BusinessContextElements parent) {
        super(parent, "organizationUnit");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new DecisionsMade(this));
        add(new DecisionsOwned(this));
    }
}

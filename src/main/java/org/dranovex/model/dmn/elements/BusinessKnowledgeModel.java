/*
 * Models a reusable piece of decision logic. The encapsulated logic is a function definition whose
 * expression may be a decision table. Its output variable is an information item, and knowledge
 * and authority requirements are kept as collections of href-keyed references. The add and remove
 * helpers build references as "#" plus an id; the getRequired methods resolve them back to
 * elements and drop any that do not resolve.
 */
package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;

/**
 * BusinessKnowledgeModel
 *
 */
public class BusinessKnowledgeModel extends DRGElement {

    private static final long serialVersionUID = 3904527712826900922L;

    /**
     * Builds a detached model with no parent. It gives the element and its variable the same name,
     * so "price" names both.
     */
    public BusinessKnowledgeModel(String name) {
        this((DRGElements) null);
        setName(name);
        InformationItem ii = getVariable();
        ii.setName(name);
    }

    public BusinessKnowledgeModel(DRGElements parent) {
        super(parent, "businessKnowledgeModel");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // The child keys used by the getters below, such as "encapsulatedLogic" and
        // "knowledgeRequirements", come from the children added here.
        add(new FunctionDefinition(this, "encapsulatedLogic"));
        add(new InformationItem(this, "variable"));
        add(new KnowledgeRequirements(this));
        add(new AuthorityRequirements(this));
    }

    public final FunctionDefinition getEncapsulatedLogic() {
        return (FunctionDefinition) get("encapsulatedLogic");
    }

    public final Expression getExpression() {
        // Reads through the function definition; the model itself has no expression child.
        return ((FunctionDefinition) get("encapsulatedLogic")).getExpression();
    }

    public final Expression createExpression(String type) {
        FunctionDefinition f = (FunctionDefinition) get("encapsulatedLogic");
        return f.createExpression(type);
    }

    /**
     * Gets knowledge requirements
     *
     * @return KnowledgeRequirements
     */
    public final KnowledgeRequirements getKnowledgeRequirements() {
        return (KnowledgeRequirements) get("knowledgeRequirements");
    }

    /**
     * Gets knowledge requirement list
     */
    public final List<XMLElement> getKnowledgeRequirementList() {
        KnowledgeRequirements krs = getKnowledgeRequirements();
        return krs.getXMLElements();
    }

    /**
     * Adds a knowledge requirement
     */
    public void addKnowledgeRequirement(String reference) {
        KnowledgeRequirements krs = getKnowledgeRequirements();
        // The requirement is generated with the collection as parent, filled in, and only then
        // added.
        KnowledgeRequirement kr = (KnowledgeRequirement) krs.generateNewElement();
        kr.setRequirement(reference);
        krs.add(kr);
    }

    /**
     * Removes a knowledge requirement
     */
    public void removeKnowledgeRequirement(String reference) {
        KnowledgeRequirements krs = getKnowledgeRequirements();
        // Removes by the same "#" plus id form that setRequirement writes, so "bkm1" removes
        // "#bkm1".
        krs.remove("#" + reference);
    }

    /**
     * Gets authority requirements
     *
     * @return AuthorityRequirements
     */
    public final AuthorityRequirements getAuthorityRequirements() {
        return (AuthorityRequirements) get("authorityRequirements");
    }

    /**
     * Gets authority requirement list
     */
    public final List<XMLElement> getAuthorityRequirementList() {
        AuthorityRequirements ars = getAuthorityRequirements();
        return ars.getXMLElements();
    }

    /**
     * Adds an authority requirement
     */
    public void addAuthorityRequirement(String requirementType, String reference) {
        AuthorityRequirements ars = getAuthorityRequirements();
        AuthorityRequirement ar = (AuthorityRequirement) ars.generateNewElement();
        // The type is set before the reference because setRequirement writes the href into the
        // currently chosen element. Reversing the two would leave the href on the old choice. The
        // href is also the map key read by add.
        ar.setRequirementType(requirementType);
        ar.setRequirement(reference);
        ars.add(ar);
    }

    /**
     * Removes an authority requirement
     */
    public void removeAuthorityRequirement(String reference) {
        AuthorityRequirements ars = getAuthorityRequirements();
        // The key matches what AuthorityRequirements.add stored, so reference "ks1" removes the
        // entry keyed "#ks1".
        ars.remove("#" + reference);
    }

    public List<BusinessKnowledgeModel> getRequiredKnowledges() {
        List<BusinessKnowledgeModel> nl = new ArrayList<>();
        List<XMLElement> els = getKnowledgeRequirementList();
        for (XMLElement r : els) {
            // References that do not resolve come back as null and are skipped, so the list can be
            // shorter than the requirement list.
            BusinessKnowledgeModel bkm = ((KnowledgeRequirement) r).getRequiredKnowledge();
            if (bkm != null) {
                nl.add(bkm);
            }
        }
        return nl;
    }

    public List<KnowledgeSource> getRequiredKnowledgeSources() {
        List<KnowledgeSource> nl = new ArrayList<>();
        List<XMLElement> els = getAuthorityRequirementList();
        for (XMLElement r : els) {
            // Only requiredAuthority references resolve here; requirements pointing at decisions
            // or inputs give null and are left out.
            KnowledgeSource ks = ((AuthorityRequirement) r).getRequiredAuthority();
            if (ks != null) {
                nl.add(ks);
            }
        }
        return nl;
    }

    public DecisionTable getDecisionTable() {
        Expression e = ((FunctionDefinition) get("encapsulatedLogic")).getExpression();
        // Null when the encapsulated logic holds any other kind of expression or none at all.
        return (e instanceof DecisionTable) ? (DecisionTable) e : null;
    }
}

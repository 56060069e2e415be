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
     * Creates a detached model with no parent. The variable name is kept equal to the model name.
     */
    public BusinessKnowledgeModel(String name) {
        this((DRGElements) null);
        setName(name);
        getVariable().setName(name);
    }

    public BusinessKnowledgeModel(DRGElements parent) {
        super(parent, "businessKnowledgeModel");
    }

    /**
     * The superclass structure is added first. The order of the adds below defines the child
     * order.
     */
    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new FunctionDefinition(this, "encapsulatedLogic"));
        add(new InformationItem(this, "variable"));
        add(new KnowledgeRequirements(this));
        add(new AuthorityRequirements(this));
    }

    public final FunctionDefinition getEncapsulatedLogic() {
        return (FunctionDefinition) get("encapsulatedLogic");
    }

    public final Expression getExpression() {
        return getEncapsulatedLogic().getExpression();
    }

    public final Expression createExpression(String type) {
        return getEncapsulatedLogic().createExpression(type);
    }

    public final KnowledgeRequirements getKnowledgeRequirements() {
        return (KnowledgeRequirements) get("knowledgeRequirements");
    }

    public final List<XMLElement> getKnowledgeRequirementList() {
        return getKnowledgeRequirements().getXMLElements();
    }

    public void addKnowledgeRequirement(String refId) {
        KnowledgeRequirements krs = getKnowledgeRequirements();
        KnowledgeRequirement kr = (KnowledgeRequirement) krs.generateNewElement();
        kr.setRequirement(refId);
        krs.add(kr);
    }

    public void removeKnowledgeRequirement(String refId) {
        // Removes by "#"+refId, matching the "#id" href that setRequirement stores.
        getKnowledgeRequirements().remove("#" + refId);
    }

    public final AuthorityRequirements getAuthorityRequirements() {
        return (AuthorityRequirements) get("authorityRequirements");
    }

    public final List<XMLElement> getAuthorityRequirementList() {
        return getAuthorityRequirements().getXMLElements();
    }

    /**
     * The type is set before the reference because setRequirement writes into the currently chosen
     * alternative. add comes last because the collection keys entries by href.
     */
    public void addAuthorityRequirement(String type, String refId) {
        AuthorityRequirements ars = getAuthorityRequirements();
        AuthorityRequirement ar = (AuthorityRequirement) ars.generateNewElement();
        ar.setRequirementType(type);
        ar.setRequirement(refId);
        ars.add(ar);
    }

    public void removeAuthorityRequirement(String refId) {
        getAuthorityRequirements().remove("#" + refId);
    }

    /**
     * References that cannot be resolved are skipped without notice. The same applies to knowledge
     * sources below.
     */
    public List<BusinessKnowledgeModel> getRequiredKnowledges() {
        List<BusinessKnowledgeModel> requiredKnowledges = new ArrayList<BusinessKnowledgeModel>();
        for (XMLElement e : getKnowledgeRequirementList()) {
            BusinessKnowledgeModel requiredKnowledge = ((KnowledgeRequirement) e).getRequiredKnowledge();
            if (requiredKnowledge != null) {
                requiredKnowledges.add(requiredKnowledge);
            }
        }
        return requiredKnowledges;
    }

    public List<KnowledgeSource> getRequiredKnowledgeSources() {
        List<KnowledgeSource> sources = new ArrayList<KnowledgeSource>();
        for (XMLElement e : getAuthorityRequirementList()) {
            KnowledgeSource source = ((AuthorityRequirement) e).getRequiredAuthority();
            if (source != null) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Returns null when the encapsulated logic is not a decision table.
     */
    public DecisionTable getDecisionTable() {
        Expression e = getEncapsulatedLogic().getExpression();
        if (e instanceof DecisionTable) {
            return (DecisionTable) e;
        }
        return null;
    }
}

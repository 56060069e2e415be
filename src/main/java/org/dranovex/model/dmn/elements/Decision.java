/*
 * Models a DMN decision as a tree of named child elements registered in fillStructure, with typed
 * accessors that fetch each child by its key through get. The decision's single boxed expression
 * lives in an Expressions collection, and createExpression switches its type while keeping the
 * displaced expression in a field so that switching back restores it. Requirement lists are edited
 * by generating new entries from their own collections, and removal passes the reference with a
 * "#" prefix. The query methods walk the information, knowledge and authority requirements to
 * resolve the inputs, decisions, knowledge models and sources they point to, skipping entries that
 * resolve to null.
 */
package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

public class Decision extends DRGElement {

	private static final long serialVersionUID = -1661515039248907695L;
	
	/**
	 * Holds the expression displaced by the last type switch in createExpression, so that asking
	 * for that type again restores it instead of building a new one; only one displaced expression
	 * is kept at a time.
	 */
	private Expression expression = null;

	/**
	 * Builds a decision with no parent collection and gives the decision and its output variable
	 * the same name.
	 */
	public Decision(String diagramName) {
		this((DRGElements) null);
		setName(diagramName);
		getVariable().setName(diagramName);
	}

	public Decision(DRGElements parent) {
		super(parent, "decision");	
	}

	/**
	 * The accessors below fetch these children by keys such as "expressions" and
	 * "informationRequirements", so those keys must match the names these child elements are
	 * registered under.
	 */
	protected void fillStructure() {
		super.fillStructure();
		add(new XMLTextElement(this, "question")); 
		add(new XMLTextElement(this, "allowedAnswers")); 
		add(new InformationItem(this, "variable")); 	
		add(new InformationRequirements(this));
		add(new KnowledgeRequirements(this));
		add(new AuthorityRequirements(this));
		add(new SupportedObjectives(this));
		add(new ImpactedPerformanceIndicators(this));
		add(new DecisionMakers(this));
		add(new DecisionOwners(this));
		add(new UsingProcesses(this));
		add(new UsingTasks(this));
		add(new Expressions(this));
	}

	/* expressions */
	public final Expressions getExpressions() {
		return (Expressions) get("expressions");
	}
	
	public final Expression getExpression() {
		// Takes the first element of the expressions collection as the active expression;
		// createExpression treats null here as "no expression yet".
		return (Expression) getExpressions().getFirstCollectionElement();
	}
	
	/**
	 * Has four cases: create when there is none, reuse when the active one already has the
	 * requested name, restore the saved one when it matches, and otherwise save the active one and
	 * build a new one. Example: with A active, createExpression(B) saves A and adds a new B; a
	 * later createExpression(A) clears B and puts the saved A back, so B is dropped and A stays in
	 * the field.
	 */
	public final Expression createExpression(String type) {
		if (getExpression() == null) {
			// The type is set before generateNewElement so that the generated element is of the
			// requested type.
			getExpressions().setType(type);
			Expression sub = (Expression) getExpressions().generateNewElement();
			getExpressions().add(sub);
			return sub;
		} else if (getExpression().toName().equals(type)) {
			return getExpression();
		} else if (expression != null && expression.toName().equals(type)) {
			// The current expression is discarded here and is not saved, because the field keeps
			// pointing at the restored one.
			getExpressions().clear();
			getExpressions().add(expression);
			return expression;
		} else {
			// The active expression is saved before clearing so that a later request for its name
			// can restore it.
			expression = getExpression();
			getExpressions().clear();
			getExpressions().setType(type);
			Expression sub = (Expression) getExpressions().generateNewElement();
			getExpressions().add(sub);
			return sub;
		}
	}

	/* information requirements */
	public final InformationRequirements getInformationRequirements() {
		return (InformationRequirements) get("informationRequirements");		
	}

	public final List<XMLElement> getInformationRequirementList() {
		return 	getInformationRequirements().getXMLElements();
	}
	
	/**
	 * The requirement is filled in before it is added, and type and required are stored exactly as
	 * given.
	 */
	public void addInformationRequirement(String type, String required) {
		InformationRequirements informationRequirements = getInformationRequirements();
		InformationRequirement informationRequirement = (InformationRequirement) informationRequirements.generateNewElement();
		informationRequirement.setRequirementType(type);
		informationRequirement.setRequirement(required);
		informationRequirements.add(informationRequirement);
	}
	
	public void removeInformationRequirement(String required) {
		// The collection's remove receives "#" followed by the given id, so callers pass the id
		// without the hash; for example "d1" becomes "#d1".
		getInformationRequirements().remove("#" + required);
	}

	
	/* knowledge requirements */
	public final KnowledgeRequirements getKnowledgeRequirements() {
		return (KnowledgeRequirements) get("knowledgeRequirements");		
	}

	public final List<XMLElement> getKnowledgeRequirementList() {
		return 	getKnowledgeRequirements().getXMLElements();
	}
	
	public void addKnowledgeRequirement(String required) {
		KnowledgeRequirements knowledgeRequirements = getKnowledgeRequirements();
		KnowledgeRequirement knowledgeRequirement = (KnowledgeRequirement) knowledgeRequirements.generateNewElement();
		knowledgeRequirement.setRequirement(required);
		knowledgeRequirements.add(knowledgeRequirement);
	}
	
	public void removeKnowledgeRequirement(String required) {
		getKnowledgeRequirements().remove("#" + required);
	}

	/* authority requirements */
	public final AuthorityRequirements getAuthorityRequirements() {
		return (AuthorityRequirements) get("authorityRequirements");		
	}

	public final List<XMLElement> getAuthorityRequirementList() {
		return 	getAuthorityRequirements().getXMLElements();
	}
	
	public void addAuthorityRequirement(String type, String required) {
		AuthorityRequirements authorityRequirements = getAuthorityRequirements();
		AuthorityRequirement authorityRequirement = (AuthorityRequirement) authorityRequirements.generateNewElement();
		authorityRequirement.setRequirementType(type);
		authorityRequirement.setRequirement(required);
		authorityRequirements.add(authorityRequirement);
	}
	
	public void removeAuthorityRequirement(String required) {
		getAuthorityRequirements().remove("#" + required);
	}
	
	/**
	 * An information requirement that does not resolve to input data yields null and is skipped,
	 * so the result lists only resolved inputs, in requirement order.
	 */
	public List<InputData> getRequiredInputs() {
		List<InputData> required = new ArrayList<>(); 
		for (XMLElement each : getInformationRequirementList()) {
			InputData input = ((InformationRequirement) each).getRequiredInput();
			if (input != null) {
				required.add(input);
			}
		}
		return required;
	}
	
	/**
	 * Merges the item definitions of every required input into one name-to-type map; when two
	 * inputs define the same name, putAll lets the later input's type win.
	 */
	public final Map<String, String> getRequiredInputNameTypes() {
		Map<String, String> nameTypes = new HashMap<>(); 
		for (InputData each : getRequiredInputs()) {
			nameTypes.putAll(each.getItemDefinitions());
		}
		return nameTypes;
	}

	public final Set<String> getRequiredInputNames() {
		// The set is a view of a map built fresh for this call, so editing it does not change the
		// model.
		return getRequiredInputNameTypes().keySet();
	}

	public List<Decision> getRequiredDecisions() {
		List<Decision> required = new ArrayList<>(); 
		for (XMLElement each : getInformationRequirementList()) {
			Decision decision = ((InformationRequirement) each).getRequiredDecision();
			if (decision != null) {
				required.add(decision);
			}
		}
		return required;
	}

	public final List<String> getRequiredDecisionNames() {
		List<String> required = new ArrayList<>(); 
		for (Decision sub : getRequiredDecisions()) {
			required.add(sub.getName());
		}
		return required;
	}

	/**
	 * Returns the first required decision whose name equals the argument, or null when none
	 * matches.
	 */
	public final Decision getRequiredDecision(String decisionName) {
		for (Decision each : getRequiredDecisions()) {
			if (each.getName().equals(decisionName)) {
				return each;
			}
		}
		return null;
	}

	/**
	 * Finds which upstream decision feeds one input clause of this decision's table. The candidate
	 * names are the formal parameters when the table sits in a function definition, or the table's
	 * own input expressions when the table sits directly under this decision. When the clause's
	 * expression is among them, an Invocation resolves it through its binding, and a plain table
	 * looks it up as a required decision name. In every other case the result is null.
	 */
	public final Decision getRequiredDecision(InputClause inputClause) {
		Decision decision = null;
		DecisionTable decisionTable = getDecisionTable();
		List<String> formalNames = new ArrayList<>();
		// The table's parent is a collection, so the grandparent is the element that owns the
		// table.
		XMLElement parent = decisionTable.getParent().getParent();
		if (parent instanceof FunctionDefinition) {
			formalNames = ((FunctionDefinition) parent).getFormalParameterNames();
		} else if (parent == this) {
			for (XMLElement input : decisionTable.getInputList()) {
				formalNames.add(((InputClause) input).getInputExpressionString());
			}
		}
		String inputExpression = inputClause.getInputExpressionString();
		if (formalNames.contains(inputExpression)) {
			Expression boxedExpression = getExpression();
			if (boxedExpression instanceof Invocation) {
				decision = ((Invocation) boxedExpression).getBindingDecision(inputExpression);
			} else if (boxedExpression instanceof DecisionTable) {
				decision = getRequiredDecision(inputExpression);
			}			
		}
		return decision;
	}

	public List<BusinessKnowledgeModel> getRequiredKnowledges() {
		List<BusinessKnowledgeModel> required = new ArrayList<>(); 
		for (XMLElement each : getKnowledgeRequirementList()) {
			BusinessKnowledgeModel model = ((KnowledgeRequirement) each).getRequiredKnowledge();
			if (model != null) {
				required.add(model);
			}
		}
		return required;
	}

	public final List<String> getRequiredKnowledgeNames() {
		List<String> required = new ArrayList<>(); 
		for (BusinessKnowledgeModel model : getRequiredKnowledges()) {
			required.add(model.getName());
		}
		return required;
	}

	public List<KnowledgeSource> getRequiredKnowledgeSources() {
		List<KnowledgeSource> required = new ArrayList<>(); 
		for (XMLElement each : getAuthorityRequirementList()) {
			KnowledgeSource source = ((AuthorityRequirement) each).getRequiredAuthority();
			if (source != null) {
				required.add(source);
			}
		}
		return required;
	}

	/**
	 * Returns null unless the active expression is an Invocation.
	 */
	public BusinessKnowledgeModel getInvokedBusinessKnowledgeModel() {
		Expression expression = getExpression();
		if (expression instanceof Invocation) {
			return ((Invocation) expression).getInvokedBusinessKnowledgeModel();
		} else {
			return null;
		}
	}

	/**
	 * The table is either the expression itself or the one reached through an Invocation; for
	 * other expression kinds, or when there is no expression, the result is null.
	 */
	public DecisionTable getDecisionTable() {
		DecisionTable decisionTable = null;
		Expression expression = getExpression();
		if (expression instanceof DecisionTable) {
			decisionTable = (DecisionTable) expression;
		} else if (expression instanceof Invocation) {
			decisionTable = ((Invocation) expression).getDecisionTable();
		}
		return decisionTable;
	}

}

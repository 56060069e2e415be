/*
 * Models a decision table expression with hit policy, aggregation, orientation and output label
 * attributes, where the hit policy defaults to UNIQUE and the orientation to Rule-as-Row, plus
 * collections of input clauses, output clauses and rules. Clause and rule lists are returned
 * sorted by order value. Several methods step past the enclosing collection to the grandparent to
 * find the owning Decision, or the FunctionDefinition and its BusinessKnowledgeModel. From that
 * owner they take the name, description, variable, input expression names and input types.
 */
package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

public class DecisionTable extends Expression {

	private static final long serialVersionUID = 2161230462689889576L;

	/**
	 * These are the string values the hitPolicy attribute holds; RULE_ORDER and OUTPUT_ORDER
	 * contain a space.
	 */
	public class HitPolicy {
		public final static String UNIQUE = "UNIQUE";
		public final static String FIRST = "FIRST";
		public final static String PRIORITY = "PRIORITY";
		public final static String ANY = "ANY";
		public final static String COLLECT = "COLLECT";
		public final static String RULE_ORDER = "RULE ORDER";
		public final static String OUTPUT_ORDER = "OUTPUT ORDER";
	}

	/**
	 * These are values of the aggregation attribute, which getHitPolicyLetter maps to single
	 * symbols.
	 */
	public class BuiltinAggregator {
		public final static String SUM = "SUM";
		public final static String COUNT = "COUNT";
		public final static String MIN = "MIN";
		public final static String MAX = "MAX";
	}

	public class DecisionTableOrientation {
		public final static String RULE_AS_ROW = "Rule-as-Row";
		public final static String RULE_AS_COLUMN = "Rule-as-Column";
		public final static String CROSSTABLE = "CrossTable";
	}
	
	public DecisionTable(XMLElement parent) {
		super(parent, "decisionTable");
	}

	@Override
	protected void fillStructure() {
		super.fillStructure();
		add(new XMLAttribute(this, "hitPolicy", HitPolicy.UNIQUE));
		add(new XMLAttribute(this, "aggregation"));
		add(new XMLAttribute(this, "preferredOrientation", DecisionTableOrientation.RULE_AS_ROW));
		add(new XMLAttribute(this, "outputLabel"));
		add(new Inputs(this));
		add(new Outputs(this));
		add(new DecisionRules(this));
	}

	/**
	 * For a table in a function definition, the name is taken from the BusinessKnowledgeModel that
	 * owns that definition; any other owner gets the literal "DecisionTable".
	 */
	public final String getDecisionName() {
		XMLElement parent = getParent().getParent();
		if (parent instanceof Decision) {
			return ((Decision) parent).getName();
		} else if (parent instanceof FunctionDefinition) {
			// The cast assumes that a function definition reached here is owned by a
			// BusinessKnowledgeModel.
			return ((BusinessKnowledgeModel) parent.getParent()).getName();
		} else if (parent instanceof ContextEntry) {
			return "DecisionTable";
		} else {
			return "DecisionTable";
		}
	}

	/**
	 * Resolves the owner the same way as getDecisionName, but returns its description.
	 */
	public final String getDecisionDescription() {
		XMLElement parent = getParent().getParent();
		if (parent instanceof Decision) {
			return ((Decision) parent).getDescription();
		} else if (parent instanceof FunctionDefinition) {
			return ((BusinessKnowledgeModel) parent.getParent()).getDescription();
		} else if (parent instanceof ContextEntry) {
			return "DecisionTable";
		} else {
			return "DecisionTable";
		}
	}

	/**
	 * Returns null when the table is owned neither by a Decision nor by a function definition.
	 */
	public final InformationItem getVariable() {
		XMLElement parent = getParent().getParent();
		if (parent instanceof Decision) {
			return ((Decision) parent).getVariable();
		} else if (parent instanceof FunctionDefinition) {
			return ((BusinessKnowledgeModel) parent.getParent()).getVariable();
		} else if (parent instanceof ContextEntry) {
			return null;
		} else {
			return null;
		}
	}

	public final String getHitPolicy() {
		return get("hitPolicy").toValue();
	}

	public final String getAggregation() {
		return get("aggregation").toValue();
	}

	/**
	 * Builds the hit policy's first character plus an aggregator symbol. For example, COLLECT with
	 * SUM gives "C+", COLLECT with MAX gives "C>", and UNIQUE with no matching aggregation gives
	 * "U".
	 */
	public final String getHitPolicyLetter() {
		String letter = getHitPolicy().substring(0, 1);
		String aggregation = getAggregation();
		if (BuiltinAggregator.SUM.equals(aggregation)) {
			letter += "+";
		} else if (BuiltinAggregator.COUNT.equals(aggregation)) {
			letter += "#";
		} else if (BuiltinAggregator.MIN.equals(aggregation)) {
			letter += "<";
		} else if (BuiltinAggregator.MAX.equals(aggregation)) {
			letter += ">";
		}
		return letter;
	}

	public final String getPreferredOrientation() {
		return get("preferredOrientation").toValue();
	}

	public final String getOutputLabel() {
		return get("outputLabel").toValue();
	}

	/* inputs */
	public final Inputs getInputs() {
		return (Inputs) get("inputs");
	}

	public final List<XMLElement> getInputList() {
		return getInputs().sortElements().getXMLElements();
	}

	/**
	 * Returns the first input clause, in order, whose expression string equals the argument, or
	 * null when none does.
	 */
	public final InputClause getInput(String expressionString) {
		for (XMLElement each : getInputList()) {
			InputClause input = (InputClause) each;
			if (input.getInputExpressionString().equals(expressionString)) {
				return input;
			}
		}
		return null;
	}

	/* outputs */
	public final Outputs getOutputs() {
		return (Outputs) get("outputs");
	}

	public final List<XMLElement> getOutputList() {
		return getOutputs().sortElements().getXMLElements();
	}

	/**
	 * Matches by clause name and returns the first match in order, or null.
	 */
	public final OutputClause getOutput(String outputName) {
		for (XMLElement each : getOutputList()) {
			OutputClause output = (OutputClause) each;
			if (output.getName().equals(outputName)) {
				return output;
			}
		}
		return null;
	}

	// type of the first output clause, or "" if there is none
	public final String getOutputType() {
		String type = "";
		for (XMLElement each : getOutputList()) {
			OutputClause output = (OutputClause) each;
			return output.getTypeRef();
		}
		return type;
	}

	public final List<XMLElement> getInputOutputList() {
		// Lists the inputs first and the outputs after them, each in sorted order.
		List<XMLElement> elements = getInputList();
		elements.addAll(getOutputList());
		return elements;
	}

	/* rule list */
	public final DecisionRules getDecisionRules() {
		return (DecisionRules) get("decisionRules");
	}

	public final List<XMLElement> getDecisionRuleList() {
		return getDecisionRules().sortElements().getXMLElements();
	}

	/**
	 * Returns true as soon as any input or output clause has a non-empty allowed-values string.
	 */
	public boolean hasOptionalValues() {
		for (XMLElement each : getInputList()) {
			InputClause inputClause = (InputClause) each;
			if (!inputClause.getInputValuesString().isEmpty()) {
				return true;
			}
		}
		for (XMLElement each : getOutputList()) {
			OutputClause outputClause = (OutputClause) each;
			if (!outputClause.getOutputValuesString().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasMultipleOutputs() {
		return getOutputList().size() > 1;
	}

	/**
	 * For a Decision owner, returns the required input names (in map key order) followed by the
	 * required decision names; for a function definition, its formal parameter names; otherwise an
	 * empty list.
	 */
	public List<String> getInputExpressions() {
		List<String> expressions = new ArrayList<>();
		XMLElement parent = getParent().getParent();
		if (parent instanceof Decision) {
			Decision decision = (Decision) parent;
			expressions.addAll(decision.getRequiredInputNames());
			expressions.addAll(decision.getRequiredDecisionNames());
		} else if (parent instanceof FunctionDefinition) {
			expressions = ((FunctionDefinition) parent).getFormalParameterNames();
		}
		return expressions;
	}

	/**
	 * Looks up the type in steps: the required inputs' item definitions first, then the output
	 * variable type of a required decision with that name, and finally "". For example, a name
	 * missing from the inputs but matching a required decision returns that decision's variable
	 * typeRef.
	 */
	public String getInputExpressionType(String expression) {
		XMLElement parent = getParent().getParent();
		if (parent instanceof Decision) {
			Decision decision = (Decision) parent;
			String type = decision.getRequiredInputNameTypes().get(expression);
			if (type != null) {
				return type;
			} else {
				Decision subDecision = decision.getRequiredDecision(expression);
				if (subDecision != null) {
					return subDecision.getVariable().getTypeRef();
				} else {
					return "";
				}
			}
		} else if (parent instanceof FunctionDefinition) {
			return ((FunctionDefinition) parent).getFormalParameterType(expression);
		} else {
			return "";
		}
	}

}

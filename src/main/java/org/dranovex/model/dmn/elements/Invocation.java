package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLElement;
import org.dranovex.model.dmn.DMNModelUtils;

/**
 * Calls a business knowledge model. Its expression is a literal expression holding the name of
 * the model; the bindings give the arguments by parameter name.
 */
public class Invocation extends Expression {

    private static final long serialVersionUID = 674665642556404073L;

    public Invocation(XMLElement parent) {
        super(parent, "invocation");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new Expressions(this));
        add(new Bindings(this));
    }

    /**
     * The business knowledge model of the enclosing Definitions whose name is the text of the
     * literal expression. Returns null when the expression is not literal or no name matches.
     */
    public BusinessKnowledgeModel getInvokedBusinessKnowledgeModel() {
        // Only the first element of the expressions collection is read. Any further expressions
        // are ignored.
        Expression e = (Expression) ((Expressions) get("expressions")).getFirstCollectionElement();
        if (e instanceof LiteralExpression) {
            String name = ((LiteralExpression) e).getExpressionString();
            for (BusinessKnowledgeModel bkm : DMNModelUtils.getDefinitions(this).getBusinessKnowledgeModels()) {
                // Names are compared exactly, so case matters. The first model in the list with
                // that name wins.
                if (bkm.getName().equals(name)) {
                    return bkm;
                }
            }
        }
        return null;
    }

    /**
     * The decision table of the invoked model, or null.
     */
    public DecisionTable getDecisionTable() {
        BusinessKnowledgeModel bkm = getInvokedBusinessKnowledgeModel();
        // Null when the invoked model is not found.
        return (bkm != null) ? bkm.getDecisionTable() : null;
    }

    /**
     * The decision bound to the named parameter, or null when no binding has that parameter.
     */
    public Decision getBindingDecision(String parameterName) {
        // Bindings are scanned in collection order, and the first one whose parameter equals the
        // name wins.
        for (XMLElement e : ((Bindings) get("bindings")).getXMLElements()) {
            Binding binding = (Binding) e;
            if (binding.getParameter().equals(parameterName)) {
                return binding.getBindingDecision();
            }
        }
        return null;
    }

    /**
     * The type of the named formal parameter of the invoked model, or "" when it is not found.
     */
    public String getBindingParameterType(String parameterName) {
        BusinessKnowledgeModel bkm = getInvokedBusinessKnowledgeModel();
        // The model is looked up again on every call; nothing is cached between calls.
        return (bkm != null) ? bkm.getEncapsulatedLogic().getFormalParameterType(parameterName) : "";
    }
}

package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;

/**
 * A function with formal parameters and a body expression. As "encapsulatedLogic" its parent is
 * the business knowledge model itself.
 */
public class FunctionDefinition extends Expression {

    private static final long serialVersionUID = -5405902372989141620L;

    /**
     * Holds the last replaced expression, so switching back to its type restores it. Only one is
     * kept.
     */
    private Expression expression = null;

    /**
     * type is the element name, for example "functionDefinition" when built by Expressions.
     */
    public FunctionDefinition(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new FormalParameters(this));
        // The body has its own Expressions slot, which follows the parameters.
        add(new Expressions(this));
    }

    private Expressions getExpressions() {
        return (Expressions) get("expressions");
    }

    public final Expression getExpression() {
        return (Expression) getExpressions().getFirstCollectionElement();
    }

    /**
     * Switches the body expression to the given type, as Decision.createExpression does.
     */
    public final Expression createExpression(String type) {
        if (getExpression() == null) {
            getExpressions().setType(type);
            Expression e = (Expression) getExpressions().generateNewElement();
            getExpressions().add(e);
            return e;
        }
        if (getExpression().toName().equals(type)) {
            return getExpression();
        }
        if (expression != null && expression.toName().equals(type)) {
            getExpressions().clear();
            getExpressions().add(expression);
            return expression;
        }
        // The current body is stashed before clearing. Without this it would be lost.
        expression = getExpression();
        getExpressions().clear();
        // setType must come before generateNewElement, which builds by the current type.
        getExpressions().setType(type);
        Expression e = (Expression) getExpressions().generateNewElement();
        getExpressions().add(e);
        return e;
    }

    /**
     * The parameter names in parameter order.
     */
    public final List<String> getFormalParameterNames() {
        List<String> nl = new ArrayList<>();
        // sortElements fixes the order. getFormalParameterType below scans unsorted because it
        // needs only a name match.
        for (XMLElement e : ((FormalParameters) get("formalParameters")).sortElements().getXMLElements()) {
            nl.add(((InformationItem) e).getName());
        }
        return nl;
    }

    /**
     * The typeRef of the first parameter with that name, or "" when there is none.
     */
    public final String getFormalParameterType(String name) {
        for (XMLElement e : ((FormalParameters) get("formalParameters")).getXMLElements()) {
            InformationItem parameter = (InformationItem) e;
            if (parameter.getName().equals(name)) {
                return parameter.getTypeRef();
            }
        }
        return "";
    }
}

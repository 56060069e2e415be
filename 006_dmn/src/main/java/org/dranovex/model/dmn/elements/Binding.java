package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.dmn.DMNModelUtils;

/**
 * Binding
 *
 */
public class Binding extends XMLComplexElement {

    private static final long serialVersionUID = 1820499608053793232L;

    public Binding(Bindings parent){
        super(parent,"binding");
    }

    /**
     * The parameter is an InformationItem named "parameter". The bound expression is the first
     * element of the expressions collection.
     */
    @Override
    protected void fillStructure() {
        add(new InformationItem(this, "parameter"));
        add(new Expressions(this));
    }

    @Override
    public final Bindings getParent() {
        return (Bindings) parent;
    }

    public final String getParameter() {
        return ((InformationItem) get("parameter")).getName();
    }

    public final void setParameter(String name) {
        ((InformationItem) get("parameter")).setName(name);
    }

    public final Expression getExpression() {
        return (Expression) ((Expressions) get("expressions")).getFirstCollectionElement();
    }

    /**
     * Returns null for any expression that is not a literal expression.
     */
    public final String getExpressionString() {
        Expression expression = getExpression();
        if (expression instanceof LiteralExpression) {
            return ((LiteralExpression) expression).getExpressionString();
        }
        return null;
    }

    /**
     * The type is looked up by parameter name on the owner of the Bindings collection.
     */
    public String getParameterType() {
        return getParent().getParent().getBindingParameterType(getParameter());
    }

    /**
     * The literal text is treated as the name of a decision required by the enclosing Decision.
     * The Binding must sit inside a Decision. Returns null when the expression is not literal or
     * no name matches.
     */
    public final Decision getBindingDecision() {
        Expression expression = getExpression();
        if (expression instanceof LiteralExpression) {
            String name = ((LiteralExpression) expression).getExpressionString();
            Decision decision = DMNModelUtils.getParentDecision(this);
            for (Decision required : decision.getRequiredDecisions()) {
                if (required.getName().equals(name)) {
                    return required;
                }
            }
        }
        return null;
    }

    /**
     * The collection is switched to literalExpression before the new element is generated, and the
     * new element is then appended.
     */
    public final Expression createExpression() {
        Expressions expressions = ((Expressions) get("expressions"));
        expressions.setType("literalExpression");
        Expression expression = (Expression) expressions.generateNewElement();
        expressions.add(expression);
        return expression;
    }

    /**
     * Defaults to an empty string, not null. This field is not part of the element structure.
     */
    private Object data = "";

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

}

/*
 * Binds one parameter of an invocation to one expression. The parameter is an information item
 * holding the name, and the expression is the first element of an expressions collection. The
 * binding asks its owning invocation for the parameter's type. It resolves its decision by
 * matching the literal text against the names of the enclosing decision's required decisions.
 */
package org.dranovex.model.dmn.elements;

import java.util.List;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.dmn.DMNModelUtils;

/**
 * Binding
 *
 */
public class Binding extends XMLComplexElement {

    private static final long serialVersionUID = 1820499608053793232L;

    /**
     * Plain field outside the child structure built in fillStructure; it starts as an empty string
     * rather than null.
     */
    private Object data = "";

    public Binding(Bindings parent) {
        super(parent, "binding");
    }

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
        InformationItem parameter = (InformationItem) get("parameter");
        return parameter.getName();
    }

    public final void setParameter(String name) {
        InformationItem parameter = (InformationItem) get("parameter");
        parameter.setName(name);
    }

    public final Expression getExpression() {
        Expressions es = (Expressions) get("expressions");
        // Only the first element of the expressions collection counts as this binding's
        // expression.
        return (Expression) es.getFirstCollectionElement();
    }

    public final String getExpressionString() {
        Expression e = getExpression();
        // Non-literal expressions, such as a context or decision table, give null here.
        if (e instanceof LiteralExpression) {
            return ((LiteralExpression) e).getExpressionString();
        }
        return null;
    }

    public String getParameterType() {
        Bindings p = getParent();
        // Delegates to the owning invocation, passing this binding's parameter name as the lookup
        // key.
        return p.getParent().getBindingParameterType(getParameter());
    }

    /**
     * Finds the required decision whose name matches the literal expression of this binding.
     */
    public final Decision getBindingDecision() {
        Expression e = getExpression();
        if (e instanceof LiteralExpression) {
            String decisionName = ((LiteralExpression) e).getExpressionString();
            // Names are compared with equals and the first match wins. The result is null when the
            // expression is not literal or no required decision has that name.
            List<Decision> ds = DMNModelUtils.getParentDecision(this).getRequiredDecisions();
            for (Decision d : ds) {
                if (d.getName().equals(decisionName)) {
                    return d;
                }
            }
        }
        return null;
    }

    public final Expression createExpression() {
        Expressions es = (Expressions) get("expressions");
        // The factory type is set first so that the generated element is a literal expression; it
        // is then added to the collection as well as returned.
        es.setType("literalExpression");
        Expression e = (Expression) es.generateNewElement();
        es.add(e);
        return e;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

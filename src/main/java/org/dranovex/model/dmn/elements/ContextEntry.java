/*
 * One named entry of a context. It holds a variable and a single current expression, and remembers
 * the last expression it replaced so that switching back to that type restores it.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLComplexElement;

public class ContextEntry extends XMLComplexElement {

    private static final long serialVersionUID = -7310016514340282792L;

    /**
     * Holds at most one replaced expression; it is overwritten each time a different type replaces
     * the current one.
     */
    private Expression expression = null;

    public ContextEntry(ContextEntries parent) {
        super(parent, "contextEntry");
        // The order is the number of entries already in the parent, so the third entry created
        // gets order 2, which Context uses to sort.
        this.setOrder(parent.size());
    }

    @Override
    protected void fillStructure() {
        add(new InformationItem(this, "variable"));
        add(new Expressions(this));
    }

    @Override
    public ContextEntries getParent() {
        return (ContextEntries) parent;
    }

    public final String getVariable() {
        return ((InformationItem) get("variable")).getName();
    }

    public final Expressions getExpressions() {
        return (Expressions) get("expressions");
    }

    public final Expression getExpression() {
        Expressions es = (Expressions) get("expressions");
        return (Expression) es.getFirstCollectionElement();
    }

    /**
     * Switches the entry's expression to the given type, remembering the replaced
     * expression so that switching back restores it.
     */
    public final Expression createExpression(String type) {
        // With no expression yet, one of the requested type is generated, added and returned, and
        // nothing is remembered.
        if (getExpression() == null) {
            this.getExpressions().setType(type);
            Expression e = (Expression) this.getExpressions().generateNewElement();
            this.getExpressions().add(e);
            return e;
        }
        // Asking for the type already present is a no-op that returns the existing expression.
        if (getExpression().toName().equals(type)) {
            return getExpression();
        }
        // Restores the remembered expression. The current one is not saved, so after going literal
        // to decision table and back to literal, the decision table is dropped.
        if (expression != null && expression.toName().equals(type)) {
            this.getExpressions().clear();
            this.getExpressions().add(expression);
            return expression;
        }
        // The current expression is saved before the clear, otherwise it would be lost when a new
        // type replaces it.
        expression = getExpression();
        this.getExpressions().clear();
        this.getExpressions().setType(type);
        Expression e = (Expression) this.getExpressions().generateNewElement();
        this.getExpressions().add(e);
        return e;
    }

}

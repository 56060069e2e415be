/*
 * Models one input column of a decision table: an inputExpression literal expression gives the
 * value to test, and an inputValues unary tests lists the allowed values.
 */
package org.dranovex.model.dmn.elements;

public class InputClause extends DMNElement {

    private static final long serialVersionUID = 1887844530805759740L;

    public InputClause(Inputs parent) {
        super(parent, "input");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new LiteralExpression(this, "inputExpression"));
        add(new UnaryTests(this, "inputValues"));
    }

    public final String getInputExpressionString() {
        return ((LiteralExpression) get("inputExpression")).getExpressionString();
    }

    /**
     * The typeRef of the input expression.
     */
    public final String getTypeRef() {
        // The type is read from the nested inputExpression, since the clause itself declares no
        // typeRef attribute.
        return ((LiteralExpression) get("inputExpression")).getTypeRef();
    }

    /**
     * "" when the clause lists no input values.
     */
    public final String getInputValuesString() {
        return ((UnaryTests) get("inputValues")).getText();
    }
}

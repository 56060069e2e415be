/*
 * Models one output column of a decision table: its own name and typeRef attributes, an
 * outputValues unary tests listing the allowed values, and a defaultOutputEntry literal
 * expression.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;

public class OutputClause extends DMNElement {

    private static final long serialVersionUID = 8931964783841154746L;

    public OutputClause(Outputs parent) {
        super(parent, "output");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // Unlike InputClause, this clause keeps its name and type as direct attributes rather than
        // reading them from a nested expression.
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "typeRef"));
        add(new UnaryTests(this, "outputValues"));
        add(new LiteralExpression(this, "defaultOutputEntry"));
    }

    public final String getName() {
        return get("name").toValue();
    }

    public final String getTypeRef() {
        return get("typeRef").toValue();
    }

    /**
     * "" when the clause lists no output values.
     */
    public final String getOutputValuesString() {
        return ((UnaryTests) get("outputValues")).getText();
    }

    /**
     * "" when the clause has no default output entry.
     */
    public final String getDefaultOutputEntry() {
        return ((LiteralExpression) get("defaultOutputEntry")).getExpressionString();
    }
}

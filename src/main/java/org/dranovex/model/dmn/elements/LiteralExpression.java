package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

/**
 * A literal expression under any element name: "literalExpression", "inputExpression",
 * "outputEntry" or "defaultOutputEntry".
 */
public class LiteralExpression extends Expression {

    private static final long serialVersionUID = 3403286765436184742L;

    /**
     * type is the element name written for this expression, so one class serves every place a
     * literal expression appears.
     */
    public LiteralExpression(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "expressionLanguage"));
        add(new XMLTextElement(this, "text"));
    }

    public final String getExpressionString() {
        // toString returns this text, so lists and editors show the expression itself.
        return get("text").toValue();
    }

    /**
     * The expression text, not the label or id.
     */
    @Override
    public String toString() {
        return getExpressionString();
    }
}

/*
 * Factory for the body expression of a FunctionDefinition: the type set on it picks which
 * Expression subclass generateNewElement builds. FunctionDefinition.createExpression sets the
 * type, generates the element, then adds it itself, so it clears old members first when it
 * switches kinds.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

public class Expressions extends XMLFactoryElement {

    private static final long serialVersionUID = 490193557151620306L;

    public static final String TYPE_LITERALEXPRESSION = "literalExpression";
    public static final String TYPE_INVOCATION = "invocation";
    public static final String TYPE_DECISIONTABLE = "decisionTable";
    public static final String TYPE_CONTEXT = "context";
    public static final String TYPE_FUNCTIONDEFINITION = "functionDefinition";
    public static final String TYPE_LIST = "list";

    public Expressions(XMLElement parent) {
        super(parent, "expressions");
    }

    @Override
    public XMLElement generateNewElement() {
        // Builds according to the type currently set on this factory. Any other type, including
        // "relation", yields null.
        if (type.equals(TYPE_LITERALEXPRESSION)) {
            // LiteralExpression, FunctionDefinition and BoxedList receive their tag as an
            // argument, while Invocation, DecisionTable and Context take only the parent.
            return new LiteralExpression(this, TYPE_LITERALEXPRESSION);
        } else if (type.equals(TYPE_INVOCATION)) {
            return new Invocation(this);
        } else if (type.equals(TYPE_DECISIONTABLE)) {
            return new DecisionTable(this);
        } else if (type.equals(TYPE_CONTEXT)) {
            return new Context(this);
        } else if (type.equals(TYPE_FUNCTIONDEFINITION)) {
            return new FunctionDefinition(this, TYPE_FUNCTIONDEFINITION);
        } else if (type.equals(TYPE_LIST)) {
            return new BoxedList(this, TYPE_LIST);
        }
        return null;
    }
}

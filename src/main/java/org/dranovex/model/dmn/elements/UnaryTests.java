package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

/**
 * Unary tests under any element name: "inputEntry", "inputValues" or "outputValues".
 */
public class UnaryTests extends DMNElement {

    private static final long serialVersionUID = -3717078749320132006L;

    /**
     * type is the element name written for the tests. The same class serves for entries, input
     * values and output values.
     */
    public UnaryTests(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "expressionLanguage"));
        add(new XMLTextElement(this, "text"));
    }

    /**
     * The tests as written, e.g. {@code -}, {@code <5}, {@code [1..10]} or {@code "abc","def"}.
     */
    public final String getText() {
        // The tests exactly as stored in the text child; nothing is parsed here.
        return get("text").toValue();
    }

    /**
     * The text, not the label or id.
     */
    @Override
    public String toString() {
        return getText();
    }
}

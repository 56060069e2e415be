package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * An &lt;assignment&gt; of a data association: the script expressions &lt;from&gt; and
 * &lt;to&gt;.
 */
public class Assignment extends BaseElement {

    private static final long serialVersionUID = 1766590569669108433L;

    public Assignment(XMLElement parent) {
        super(parent, "assignment");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // from and to are text children, each holding an expression rather than a reference.
        add(new XMLTextElement(this, "from"));
        add(new XMLTextElement(this, "to"));
    }

    /**
     * The from element; its value is "" when the XML has none.
     */
    public final XMLTextElement getFromExpression() {
        // The element itself is returned; it always exists from fillStructure, even when the XML
        // has no from.
        return (XMLTextElement) get("from");
    }

    /**
     * The to element; its value is "" when the XML has none.
     */
    public final XMLTextElement getToExpression() {
        return (XMLTextElement) get("to");
    }

}

/*
 * Holds a conditional event definition, whose condition is kept as a child text element and
 * returned by getConditionString.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

public class ConditionalEventDefinition extends EventDefinition {

    private static final long serialVersionUID = 67363037598630573L;

    public ConditionalEventDefinition(XMLElement parent) {
        super(parent, "conditionalEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // condition is a child element and not an attribute, so its value is the element's text
        // content.
        add(new XMLTextElement(this, "condition"));
    }

    /**
     * The text of the condition expression, "" when absent.
     */
    public final String getConditionString() {
        return get("condition").toValue();
    }

}

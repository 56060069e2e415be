/*
 * Models standardLoopCharacteristics with testBefore and loopMaximum attributes and a
 * loopCondition text child; Activity.getLoopCharacteristics falls back to it when the
 * multi-instance element is empty.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

/**
 * &lt;standardLoopCharacteristics testBefore loopMaximum&gt; with its loopCondition.
 */
public class StandardLoopCharacteristics extends LoopCharacteristics {

    private static final long serialVersionUID = -2263325693318604519L;

    public StandardLoopCharacteristics(XMLElement parent) {
        super(parent, "standardLoopCharacteristics");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // No attribute gets a default value, so an element absent from the XML stays empty and
        // Activity.getLoopCharacteristics can return null.
        add(new XMLAttribute(this, "testBefore"));
        add(new XMLAttribute(this, "loopMaximum"));
        add(new XMLTextElement(this, "loopCondition"));
    }

}

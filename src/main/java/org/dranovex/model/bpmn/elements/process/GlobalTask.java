package org.dranovex.model.bpmn.elements.process;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A root element &lt;globalTask&gt;, a task a call activity can call; the base of the other
 * global tasks.
 */
public class GlobalTask extends BaseElement {

    private static final long serialVersionUID = 3843553402919930236L;

    public GlobalTask(XMLElement parent) {
        super(parent, "globalTask");
    }

    /**
     * For subclasses that pass their own tag. They still get the name attribute when their
     * fillStructure calls super.
     */
    protected GlobalTask(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
    }

}

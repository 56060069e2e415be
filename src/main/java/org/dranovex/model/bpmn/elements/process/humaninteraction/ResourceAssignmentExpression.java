/*
 * Holds the single formalExpression text child of a resource role. ResourceRole adds one in its
 * fillStructure and reads this child's value, trimmed, as the role's expression.
 */
package org.dranovex.model.bpmn.elements.process.humaninteraction;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * The &lt;resourceAssignmentExpression&gt; of a resource role: its &lt;formalExpression&gt;.
 */
public class ResourceAssignmentExpression extends BaseElement {

    private static final long serialVersionUID = 6120839745316470915L;

    public ResourceAssignmentExpression(XMLElement parent) {
        super(parent, "resourceAssignmentExpression");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLTextElement(this, "formalExpression"));
    }

}

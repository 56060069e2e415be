package org.dranovex.model.bpmn.elements.process.humaninteraction;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * A resource role of a user task (&lt;humanPerformer&gt; or &lt;potentialOwner&gt;) with its
 * &lt;resourceAssignmentExpression&gt;.
 */
public class ResourceRole extends BaseElement {

    private static final long serialVersionUID = -2287416533270145162L;

    public ResourceRole(XMLElement parent, String type) {
        // type becomes the element name. ResourceRoles passes its own element name here, such as
        // "humanPerformer" or "potentialOwner".
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new ResourceAssignmentExpression(this));
    }

    /**
     * The text of the formalExpression of the resourceAssignmentExpression, trimmed; "" when
     * there is none.
     */
    public final String getFormalExpression() {
        // Both lookups use the names added in fillStructure and
        // ResourceAssignmentExpression.fillStructure. Because of the trim, whitespace-only text
        // counts as "".
        return ((ResourceAssignmentExpression) get("resourceAssignmentExpression")).get("formalExpression").toValue()
                .trim();
    }

}

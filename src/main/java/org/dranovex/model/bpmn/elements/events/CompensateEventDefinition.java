/*
 * Holds a compensate event definition's two attributes. getActivityRef strips the QName prefix
 * from activityRef so that the result can be compared with plain activity ids.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;

public class CompensateEventDefinition extends EventDefinition {

    private static final long serialVersionUID = 5994596463016829935L;

    public CompensateEventDefinition(XMLElement parent) {
        super(parent, "compensateEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // If the attribute is absent, waitForCompletion reads as "true", the default given here.
        add(new XMLAttribute(this, "waitForCompletion", "true"));
        add(new XMLAttribute(this, "activityRef"));
    }

    /**
     * The id of the activity to compensate; a prefix of the QName is dropped.
     */
    public final String getActivityRef() {
        return BPMNModelUtils.getLocalPart(get("activityRef").toValue());
    }

}

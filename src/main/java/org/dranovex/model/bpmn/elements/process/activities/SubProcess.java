/*
 * Models a subProcess: an Activity that also holds its own FlowElements, making it a container
 * whose isTriggeredByEvent flag StartEvent reads to detect an event subprocess.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowElementsContainer;

/**
 * A &lt;subProcess triggeredByEvent&gt;. Its flow elements are direct children in XML.
 */
public class SubProcess extends Activity implements FlowElementsContainer {

    private static final long serialVersionUID = -2752964932460457498L;

    public SubProcess(FlowElements parent) {
        super(parent, "subProcess");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "triggeredByEvent", "false"));
        add(new FlowElements(this));
    }

    public final boolean isTriggeredByEvent() {
        // Trims before parsing, so " true " counts as true; any other text, e.g. "1", gives false,
        // as does the default "false".
        return Boolean.parseBoolean(get("triggeredByEvent").toValue().trim());
    }

    @Override
    public final FlowElements getFlowElements() {
        return (FlowElements) get("flowElements");
    }

}

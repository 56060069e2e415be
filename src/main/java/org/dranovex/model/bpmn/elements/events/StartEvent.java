/*
 * Models a startEvent, adding an isInterrupting flag with default value "true", and decides
 * whether it starts an event subprocess by looking two levels up the tree.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

public class StartEvent extends CatchEvent {

    private static final long serialVersionUID = -1766572577858539180L;

    public StartEvent(FlowElements parent) {
        super(parent, "startEvent");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "isInterrupting", "true"));
    }

    public boolean isInterrupting() {
        // parseBoolean ignores case and gives false for any other text, e.g. "yes" or "1"; the
        // default value "true" gives true.
        return Boolean.parseBoolean(get("isInterrupting").toValue().trim());
    }

    /**
     * True when the flow elements holding this start event belong to a subprocess with
     * triggeredByEvent="true".
     */
    @Override
    public boolean isStartEventOfEventSubProcess() {
        // The direct parent is the FlowElements collection, so its parent is the container; a
        // start event inside a BPMNProcess, or with no parent, gives false.
        return getParent() != null && getParent().getParent() instanceof SubProcess
                && ((SubProcess) getParent().getParent()).isTriggeredByEvent();
    }

}

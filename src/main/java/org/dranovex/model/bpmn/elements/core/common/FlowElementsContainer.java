package org.dranovex.model.bpmn.elements.core.common;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

/**
 * An element that holds flow elements: a process or a subprocess.
 */
public interface FlowElementsContainer {

    /**
     * The default methods below all go through this, so an implementation that returns null makes
     * each of them throw a NullPointerException.
     */
    public FlowElements getFlowElements();

    /**
     * The direct flow elements, in document order.
     */
    public default List<XMLElement> getFlowElementList() {
        return getFlowElements().getXMLElements();
    }

    /**
     * The direct subprocesses with triggeredByEvent="true", in document order.
     */
    public default List<SubProcess> getEventSubProcesses() {
        return getFlowElements().getEventSubProcesses();
    }

    /**
     * The direct event subprocess whose start event is a compensation event, or null.
     */
    public default SubProcess getCompensationEventSubProcess() {
        return getFlowElements().getCompensationEventSubProcess();
    }

}

package org.dranovex.model.bpmn.elements.core.common;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

/**
 * An element that holds flow elements: a process or a subprocess.
 */
public interface FlowElementsContainer {

    public FlowElements getFlowElements();

    /**
     * The direct flow elements, in document order.
     */
    public List<XMLElement> getFlowElementList();

    /**
     * The direct subprocesses with triggeredByEvent="true", in document order.
     */
    public List<SubProcess> getEventSubProcesses();

    /**
     * The direct event subprocess whose start event is a compensation event, or null.
     */
    public SubProcess getCompensationEventSubProcess();

}

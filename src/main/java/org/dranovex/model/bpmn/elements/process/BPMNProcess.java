/*
 * Models a process root element with four attributes, an ioSpecification and the FlowElements
 * collection that holds its flow nodes. As a FlowElementsContainer it exposes that collection,
 * whose parent StartEvent checks when deciding on event subprocesses.
 */
package org.dranovex.model.bpmn.elements.process;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowElementsContainer;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.process.data.InputOutputSpecification;

/**
 * A root element &lt;process&gt;. Its flow elements are direct children in XML.
 */
public class BPMNProcess extends BaseElement implements FlowElementsContainer {

    private static final long serialVersionUID = -1140395710563946546L;

    public BPMNProcess(XMLElement parent) {
        super(parent, "process");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "processType"));
        add(new XMLAttribute(this, "isClosed"));
        add(new XMLAttribute(this, "isExecutable"));
        add(new InputOutputSpecification(this));
        // The collection is stored under the name flowElements, which getFlowElements reads back
        // by the same key; the two must stay in step.
        add(new FlowElements(this));
    }

    @Override
    public final FlowElements getFlowElements() {
        return (FlowElements) get("flowElements");
    }

}

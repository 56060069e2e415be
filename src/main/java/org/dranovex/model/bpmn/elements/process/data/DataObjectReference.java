/*
 * Flow element that points at a data object by its id in dataObjectRef. It declares its own
 * itemSubjectRef attribute because it extends FlowElement rather than ItemAwareElement.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A &lt;dataObjectReference itemSubjectRef dataObjectRef&gt;.
 */
public class DataObjectReference extends FlowElement {

    private static final long serialVersionUID = 2080186151416361167L;

    public DataObjectReference(FlowElements parent) {
        super(parent, "dataObjectReference");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "itemSubjectRef"));
        add(new XMLAttribute(this, "dataObjectRef"));
    }

    /**
     * The id of the data object referenced.
     */
    public final String getDataObjectRef() {
        // Returned as written, not trimmed, unlike the refs of DataAssociation, so stray spaces
        // stay in the id.
        return get("dataObjectRef").toValue();
    }

}

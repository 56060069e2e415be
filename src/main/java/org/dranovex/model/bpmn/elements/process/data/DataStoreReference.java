package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A &lt;dataStoreReference itemSubjectRef dataStoreRef&gt;.
 */
public class DataStoreReference extends FlowElement {

    private static final long serialVersionUID = -8262734474126315003L;

    public DataStoreReference(FlowElements parent) {
        super(parent, "dataStoreReference");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // itemSubjectRef is added here because a reference is a FlowElement, not an
        // ItemAwareElement.
        add(new XMLAttribute(this, "itemSubjectRef"));
        add(new XMLAttribute(this, "dataStoreRef"));
    }

    /**
     * The reference of the data store, as written (a QName or an id).
     */
    public final String getDataStoreRef() {
        // Not trimmed or resolved; an absent attribute gives the empty value.
        return get("dataStoreRef").toValue();
    }

}

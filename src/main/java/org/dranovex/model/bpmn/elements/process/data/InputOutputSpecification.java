/*
 * fillStructure adds a DataInputs and a DataOutputs collection, and the two getters fetch them
 * back by those type names.
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * The &lt;ioSpecification&gt; of an activity or process: its data inputs and outputs, keyed by
 * id.
 */
public class InputOutputSpecification extends BaseElement {

    private static final long serialVersionUID = -2958024468434961347L;

    public InputOutputSpecification(XMLElement parent) {
        super(parent, "ioSpecification");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new DataInputs(this));
        add(new DataOutputs(this));
    }

    /**
     * The cast holds because fillStructure stored a DataInputs under "dataInputs"; renaming either
     * side breaks this lookup.
     */
    public final DataInputs getDataInputs() {
        return (DataInputs) get("dataInputs");
    }

    public final DataOutputs getDataOutputs() {
        return (DataOutputs) get("dataOutputs");
    }

}

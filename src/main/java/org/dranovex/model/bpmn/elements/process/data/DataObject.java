package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

/**
 * A &lt;dataObject name itemSubjectRef isCollection&gt; of a process or subprocess. It sits among
 * the flow elements but is item-aware, so it is not a FlowElement here.
 */
public class DataObject extends ItemAwareElement {

    private static final long serialVersionUID = -3907722016722165180L;

    public DataObject(XMLElement parent) {
        super(parent, "dataObject");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // isCollection is the only attribute added beyond name and itemSubjectRef, and it has no
        // default.
        add(new XMLAttribute(this, "isCollection"));
    }

}

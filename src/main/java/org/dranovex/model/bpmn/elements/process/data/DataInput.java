package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

/**
 * A &lt;dataInput id name itemSubjectRef isCollection&gt;.
 */
public class DataInput extends ItemAwareElement {

    private static final long serialVersionUID = -6262553451370817025L;

    public DataInput(XMLElement parent) {
        // The tag inside ioSpecification; loop items use the two-argument constructor.
        super(parent, "dataInput");
    }

    /**
     * For an element of the same type under another tag, e.g. a loop's inputDataItem.
     */
    public DataInput(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // isCollection has no default, so it reads empty, not "false", when the XML omits it.
        add(new XMLAttribute(this, "isCollection"));
    }

}

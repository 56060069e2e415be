package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

/**
 * A &lt;dataOutput id name itemSubjectRef isCollection&gt;.
 */
public class DataOutput extends ItemAwareElement {

    private static final long serialVersionUID = 2268913318567081834L;

    public DataOutput(XMLElement parent) {
        // The tag inside ioSpecification; loop items use the two-argument constructor.
        super(parent, "dataOutput");
    }

    /**
     * For an element of the same type under another tag, e.g. a loop's outputDataItem.
     */
    public DataOutput(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // isCollection has no default, so it reads empty, not "false", when the XML omits it.
        add(new XMLAttribute(this, "isCollection"));
    }

}

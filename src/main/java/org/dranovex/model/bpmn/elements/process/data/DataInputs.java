/*
 * Collection of data inputs that InputOutputSpecification adds under "dataInputs". Each new member
 * is a DataInput whose tag is "dataInput".
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DataInputs extends XMLCollectionElement {

    private static final long serialVersionUID = -1478232412706935530L;

    public DataInputs(XMLElement parent) {
        super(parent, "dataInputs");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DataInput(this);
    }

    @Override
    public String getElementName() {
        return "dataInput";
    }

}

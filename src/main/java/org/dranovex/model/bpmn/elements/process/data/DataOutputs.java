/*
 * Collection of data outputs that InputOutputSpecification adds under "dataOutputs". Each new
 * member is a DataOutput whose tag is "dataOutput".
 */
package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class DataOutputs extends XMLCollectionElement {

    private static final long serialVersionUID = 6793413838961339451L;

    public DataOutputs(XMLElement parent) {
        super(parent, "dataOutputs");
    }

    @Override
    public XMLElement generateNewElement() {
        return new DataOutput(this);
    }

    @Override
    public String getElementName() {
        return "dataOutput";
    }

}

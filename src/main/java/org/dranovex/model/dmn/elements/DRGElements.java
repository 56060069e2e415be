/*
 * Factory for the DRG elements of a DMN definitions root: the type set on it picks which of four
 * element classes generateNewElement builds.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

public class DRGElements extends XMLFactoryElement {

    private static final long serialVersionUID = 4850973221794973285L;

    public static final String TYPE_DECISION = "decision";
    public static final String TYPE_BUSINESSKNOWLEDGEMODEL = "businessKnowledgeModel";
    public static final String TYPE_INPUTDATA = "inputData";
    public static final String TYPE_KNOWLEDGESOURCE = "knowledgeSource";

    public DRGElements(XMLElement parent) {
        super(parent, "drgElements");
    }

    @Override
    public XMLElement generateNewElement() {
        if (type.equals(TYPE_DECISION)) {
            return new Decision(this);
        } else if (type.equals(TYPE_BUSINESSKNOWLEDGEMODEL)) {
            return new BusinessKnowledgeModel(this);
        } else if (type.equals(TYPE_INPUTDATA)) {
            return new InputData(this);
        } else if (type.equals(TYPE_KNOWLEDGESOURCE)) {
            return new KnowledgeSource(this);
        }
        // Any type other than the four constants yields null, so callers must set one of them
        // before generating.
        return null;
    }
}

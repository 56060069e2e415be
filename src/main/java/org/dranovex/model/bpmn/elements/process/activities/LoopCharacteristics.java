package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * The base of the loop characteristics of an activity.
 */
public abstract class LoopCharacteristics extends BaseElement {

    private static final long serialVersionUID = 1296424574659683120L;

    /**
     * type is the XML tag; Activity reads each kind back by that name.
     */
    public LoopCharacteristics(XMLElement parent, String type) {
        super(parent, type);
    }

}

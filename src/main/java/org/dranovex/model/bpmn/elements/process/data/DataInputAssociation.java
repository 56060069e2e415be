package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;

/**
 * A &lt;dataInputAssociation&gt;: copies its source into the data input targetRef names.
 */
public class DataInputAssociation extends DataAssociation {

    private static final long serialVersionUID = 5020474862373014770L;

    public DataInputAssociation(XMLElement parent) {
        super(parent, "dataInputAssociation");
    }

    /**
     * The item-aware element sourceRef names in the definitions, a reference leading to its data
     * object or data store, or null.
     */
    public ItemAwareElement getSourceDataElement() {
        // Resolved only against the definitions, from the trimmed sourceRef; unlike the loop refs,
        // the activity's own data inputs are not searched first.
        return BPMNModelUtils.getItemAwareElement(BPMNModelUtils.getDefinitions(this), getSourceRef());
    }

}

package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;

/**
 * A &lt;dataOutputAssociation&gt;: copies the data output sourceRef names into its target.
 */
public class DataOutputAssociation extends DataAssociation {

    private static final long serialVersionUID = -1003520957404339544L;

    public DataOutputAssociation(XMLElement parent) {
        super(parent, "dataOutputAssociation");
    }

    /**
     * The item-aware element targetRef names in the definitions, a reference leading to its data
     * object or data store, or null.
     */
    public ItemAwareElement getTargetDataElement() {
        // Resolved only against the definitions, from the trimmed targetRef; the activity's own
        // data outputs are not searched first.
        return BPMNModelUtils.getItemAwareElement(BPMNModelUtils.getDefinitions(this), getTargetRef());
    }

}

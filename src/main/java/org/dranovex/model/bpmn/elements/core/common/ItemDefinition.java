package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * A root element &lt;itemDefinition structureRef isCollection itemKind&gt;: the type of a data
 * item. structureRef is a QName of a schema element, e.g. "tns:Order", or of a built-in type such
 * as "xsd:string".
 */
public class ItemDefinition extends BaseElement {

    private static final long serialVersionUID = 7466437062391561722L;

    public ItemDefinition(XMLElement parent) {
        super(parent, "itemDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // structureRef is kept raw, prefix included. getStructure resolves the prefix against the
        // xmlns declarations of the definitions.
        add(new XMLAttribute(this, "structureRef"));
        add(new XMLAttribute(this, "isCollection"));
        add(new XMLAttribute(this, "itemKind"));
    }

    public final String getStructureRef() {
        return get("structureRef").toValue();
    }

    /**
     * The schema element declaration structureRef names in the imported schemas, or null (also
     * for built-in types).
     */
    public XMLComplexElement getStructure() {
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        // An element outside any definitions has no imported schemas to search, so it gets null
        // rather than an exception.
        return (definitions == null) ? null : definitions.getStructure(getStructureRef());
    }

}

package org.dranovex.model.bpmn.elements.core.common;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * A root element &lt;error name errorCode structureRef&gt;.
 */
public class BPMNError extends BaseElement {

    private static final long serialVersionUID = -1577760466383744418L;

    public BPMNError(XMLElement parent) {
        super(parent, "error");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "errorCode"));
        add(new XMLAttribute(this, "structureRef"));
    }

    public final String getErrorCode() {
        // The catch searches compare this with equals, so a code must match exactly.
        return get("errorCode").toValue();
    }

    /**
     * The raw structureRef, the reference of the ItemDefinition of the error's payload.
     */
    public final String getStructureRef() {
        return get("structureRef").toValue();
    }

    /**
     * The structureRef of the ItemDefinition this error's structureRef names, i.e. the schema
     * QName of the fault, such as "tns:OrderFault". "" when there is no such ItemDefinition.
     */
    public String getErrorStructureRef() {
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        // A detached error with no definitions above it yields "", and so does a structureRef that
        // names no ItemDefinition.
        ItemDefinition itemDefinition = (definitions == null) ? null : definitions.getItemDefinition(getStructureRef());
        return (itemDefinition == null) ? "" : itemDefinition.getStructureRef();
    }

}

/*
 * Holds an error event definition. getError resolves errorRef against the enclosing definitions to
 * find the root BPMNError that it names.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.BPMNError;

public class ErrorEventDefinition extends EventDefinition {

    private static final long serialVersionUID = 5749069739845731120L;

    public ErrorEventDefinition(XMLElement parent) {
        super(parent, "errorEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "errorRef"));
    }

    public final String getErrorRef() {
        // The raw attribute is returned unchanged, with no prefix stripping; the prefix is dropped
        // for activityRef.
        return get("errorRef").toValue();
    }

    /**
     * The root error errorRef names; null when there is none, as for a catch-all definition.
     */
    public BPMNError getError() {
        // getDefinitions is used here without a null check. Resolving the ref string is left to
        // Definitions.getError.
        return BPMNModelUtils.getDefinitions(this).getError(getErrorRef());
    }

}

package org.dranovex.model.bpmn.elements.core.service;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * An &lt;operation name implementationRef&gt; of an interface, with its in and out messages.
 */
public class Operation extends BaseElement {

    private static final long serialVersionUID = 2797095938207542447L;

    public Operation(XMLElement parent) {
        super(parent, "operation");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "implementationRef"));
        // The in and out message references are child text elements, not attributes.
        add(new XMLTextElement(this, "inMessageRef"));
        add(new XMLTextElement(this, "outMessageRef"));
    }

    /**
     * The interface that holds this operation (its parent is the interface's operations).
     */
    public Interface getInterface() {
        XMLElement operations = getParent();
        // Two steps up: the operation's parent is the Operations collection, whose parent is cast
        // to Interface. The result is null only when the operation has no parent.
        return (operations == null) ? null : (Interface) operations.getParent();
    }

    /**
     * The message inMessageRef names, or null.
     */
    public Message getInMessage() {
        return getMessage(get("inMessageRef").toValue());
    }

    /**
     * The message outMessageRef names, or null for a one-way operation.
     */
    public Message getOutMessage() {
        return getMessage(get("outMessageRef").toValue());
    }

    private Message getMessage(String ref) {
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        // A blank reference and a missing definitions root both give null. The ref is trimmed
        // before the lookup, so whitespace around the text does not matter.
        return (ref.trim().isEmpty() || definitions == null) ? null : definitions.getMessage(ref.trim());
    }

}

/*
 * Models a messageEventDefinition with a messageRef attribute and an operationRef child element,
 * and resolves each by name against the enclosing definitions through BPMNModelUtils.
 * ThrowEvent.getMessage reaches the message through getMessage here.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.service.Operation;

public class MessageEventDefinition extends EventDefinition {

    private static final long serialVersionUID = 8566106366311151799L;

    public MessageEventDefinition(XMLElement parent) {
        super(parent, "messageEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "messageRef"));
        add(new XMLTextElement(this, "operationRef"));
    }

    public final String getMessageRef() {
        return get("messageRef").toValue();
    }

    public final String getOperationRef() {
        // operationRef is read from child element text, unlike the messageRef attribute, so the
        // trim drops any whitespace around the text before getOperation looks it up.
        return get("operationRef").toValue().trim();
    }

    /**
     * The root message messageRef names, or null.
     */
    public Message getMessage() {
        return BPMNModelUtils.getDefinitions(this).getMessage(getMessageRef());
    }

    /**
     * The interface operation operationRef names, or null.
     */
    public Operation getOperation() {
        return BPMNModelUtils.getDefinitions(this).getOperation(getOperationRef());
    }

}

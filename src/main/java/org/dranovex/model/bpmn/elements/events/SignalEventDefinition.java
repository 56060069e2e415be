/*
 * Models a signalEventDefinition whose only added attribute, signalRef, is turned into a Signal by
 * looking it up in the enclosing definitions.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;

public class SignalEventDefinition extends EventDefinition {

    private static final long serialVersionUID = -2402969931582608285L;

    public SignalEventDefinition(XMLElement parent) {
        super(parent, "signalEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "signalRef"));
    }

    public final String getSignalRef() {
        // Unlike MessageEventDefinition.getOperationRef, no trim is applied before getSignal
        // passes this value to the lookup.
        return get("signalRef").toValue();
    }

    /**
     * The root signal signalRef names, or null.
     */
    public Signal getSignal() {
        return BPMNModelUtils.getDefinitions(this).getSignal(getSignalRef());
    }

}

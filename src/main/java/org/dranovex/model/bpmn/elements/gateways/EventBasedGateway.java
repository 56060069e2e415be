package org.dranovex.model.bpmn.elements.gateways;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A gateway whose outgoing flows lead to catch events; the first event to occur decides the path.
 */
public class EventBasedGateway extends Gateway {

    private static final long serialVersionUID = -5938120457712366402L;

    public static final String TYPE_EXCLUSIVE = "Exclusive";
    public static final String TYPE_PARALLEL = "Parallel";

    public EventBasedGateway(FlowElements parent) {
        super(parent, "eventBasedGateway");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "instantiate", "false"));
        // The default is "Exclusive", so an absent attribute reads as exclusive.
        add(new XMLAttribute(this, "eventGatewayType", TYPE_EXCLUSIVE));
    }

    public final String getEventGatewayType() {
        return get("eventGatewayType").toValue();
    }

    /**
     * True unless eventGatewayType is Parallel.
     */
    public boolean isExclusive() {
        // The match is case-sensitive after trim, so "parallel" or "PARALLEL" count as exclusive.
        return !getEventGatewayType().trim().equals(TYPE_PARALLEL);
    }

}

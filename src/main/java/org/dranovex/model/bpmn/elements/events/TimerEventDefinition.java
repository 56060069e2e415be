package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLElement;

public class TimerEventDefinition extends EventDefinition {

    private static final long serialVersionUID = 7860388876285379756L;

    public TimerEventDefinition(XMLElement parent) {
        super(parent, "timerEventDefinition");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // The three timer kinds form one choice, so the definition holds one of them at a time.
        add(new TimerTypes(this));
    }

    public final TimerTypes getTimerTypes() {
        return (TimerTypes) get("timerTypes");
    }

    /**
     * The timeDate, timeDuration or timeCycle child given in the XML: its name tells the kind and
     * its value is the expression text. With none given it is an empty timeDate.
     */
    public XMLElement getTimerExpression() {
        return getTimerTypes().getChoosen();
    }

}

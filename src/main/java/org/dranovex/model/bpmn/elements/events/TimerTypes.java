/*
 * Holds the three timer expression kinds as alternatives of one choice element;
 * TimerEventDefinition.getTimerExpression returns whichever one the XML gives.
 */
package org.dranovex.model.bpmn.elements.events;

import org.dranovex.model.XMLComplexChoiceElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;

/**
 * The choice of timeDate, timeDuration and timeCycle of a timer event definition.
 */
public class TimerTypes extends XMLComplexChoiceElement {

    private static final long serialVersionUID = 9065702270141860393L;

    public TimerTypes(XMLElement parent) {
        super(parent, "timerTypes");
    }

    @Override
    protected void fillChoices() {
        // Each choice is a plain text element, so the timer expression is kept as unparsed text.
        addChoice(new XMLTextElement(this, "timeDate"));
        addChoice(new XMLTextElement(this, "timeDuration"));
        addChoice(new XMLTextElement(this, "timeCycle"));
    }

}

/*
 * Models a scriptTask with a scriptFormat attribute and a script child element whose text
 * getScript returns.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A &lt;scriptTask scriptFormat&gt; with its &lt;script&gt;.
 */
public class ScriptTask extends Task {

    private static final long serialVersionUID = 4563097318434911958L;

    public ScriptTask(FlowElements parent) {
        super(parent, "scriptTask");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "scriptFormat"));
        add(new XMLTextElement(this, "script"));
    }

    /**
     * The script text, "" when there is none.
     */
    public final String getScript() {
        // No trim is applied here, so any whitespace toValue keeps around the script body reaches
        // the caller.
        return get("script").toValue();
    }

}

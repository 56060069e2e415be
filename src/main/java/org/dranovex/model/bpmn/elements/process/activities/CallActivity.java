package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A &lt;callActivity calledElement&gt;: calls a process or a global task.
 */
public class CallActivity extends Activity {

    private static final long serialVersionUID = 7209986385016536003L;

    public CallActivity(FlowElements parent) {
        super(parent, "callActivity");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // calledElement has no default, so getCalledElement gives the empty value when it is
        // absent.
        add(new XMLAttribute(this, "calledElement"));
    }

    /**
     * The raw calledElement, e.g. "Proc1" or "imp:Proc1"; "" when absent.
     */
    public final String getCalledElement() {
        // Not resolved or trimmed here, so any prefix stays in the value.
        return get("calledElement").toValue();
    }

}

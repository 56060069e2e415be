/*
 * Plain BPMN task typed "task"; the second constructor lets subclasses such as UserTask keep the
 * activity structure under their own tag, e.g. "userTask".
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.bpmn.elements.core.common.FlowElements;

/**
 * A &lt;task&gt;; the base of the specific tasks.
 */
public class Task extends Activity {

    private static final long serialVersionUID = -3117640585400123318L;

    public Task(FlowElements parent) {
        super(parent, "task");
    }

    public Task(FlowElements parent, String type) {
        super(parent, type);
    }

}

/*
 * Names the process states as dotted strings in which each segment refines its prefix, so
 * "open.notRunning.suspended" is a kind of "open.notRunning", which is a kind of "open".
 */
package org.dranovex.bpmn.engine;

/**
 * Dranovex BPMN Engine State
 *
 */
public class States {
    // Process States
    public static final String OPEN = "open";
    public static final String OPEN_RUNNING = "open.running";
    public static final String OPEN_NOT_RUNNING = "open.notRunning";
    public static final String OPEN_SUSPENDED = "open.suspended";
    public static final String OPEN_NOT_RUNNING_NOT_STARTED = "open.notRunning.notStarted";
    public static final String OPEN_NOT_RUNNING_SUSPENDED = "open.notRunning.suspended";
    /**
     * Closed states follow the same pattern under "closed".
     */
    public static final String CLOSED = "closed";
    public static final String CLOSED_COMPLETED = "closed.completed";
    public static final String CLOSED_TERMINATED = "closed.terminated";
    public static final String CLOSED_ABORTED = "closed.aborted";
}

/*
 * Checks timer, signal, escalation, error, link, terminate, compensation and conditional events by
 * the states the engine records for a process instance and its activity instances after start. The
 * Quartz scheduler is started only when none is running yet, and shut down afterwards only if this
 * class started it, so a scheduler owned by another test class is left alone. Timer tests poll for
 * up to 5000 ms before they assert; the other tests assert straight after start. State strings
 * come from state, which joins every instance of an activity, so "" means the activity never ran.
 */
package org.dranovex.bpmn.engine.services;

import static org.dranovex.bpmn.engine.EngineTestSupport.await;
import static org.dranovex.bpmn.engine.EngineTestSupport.deploy;
import static org.dranovex.bpmn.engine.EngineTestSupport.processState;
import static org.dranovex.bpmn.engine.EngineTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.EngineTestSupport;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Timer (Quartz), signal, escalation, error, link, terminate, compensation and conditional
 * events, read back from the process and activity instance states.
 */
class EventsTest {

    /**
     * True only when startScheduler started the scheduler, so stopScheduler leaves a scheduler
     * started elsewhere running.
     */
    private static boolean schedulerStarted;

    @BeforeAll
    static void startScheduler() throws Exception {
        EngineTestSupport.initDatabase();
        SchedulerService scheduler = BPMEngine.getEngine().getSchedulerService();
        if (scheduler.getQuartzSchedulerService().getScheduler() == null) {
            scheduler.startJobScheduler(null);
            schedulerStarted = true;
        }
    }

    @AfterAll
    static void stopScheduler() {
        if (schedulerStarted) {
            BPMEngine.getEngine().getSchedulerService().shutdownJobScheduler();
        }
    }

    /** The states of the instances of an activity, in creation order, comma-separated. */
    private static String state(Long pi, String activityId) {
        List<String> states = new ArrayList<String>();
        // A null second argument passes no filter; the rows are then matched by activity_id here.
        for (Map<String, Object> instance : JdbcDao.getDao().getActivityInstances(pi, null)) {
            if (activityId.equals(instance.get("activity_id"))) {
                states.add((String) instance.get("state"));
            }
        }
        // No instance gives "", and two give "a,b", as with csp in the compensation test.
        return String.join(",", states);
    }

    /**
     * True only when the activity has exactly one instance and it completed; a repeated activity
     * gives a joined string and fails.
     */
    private static boolean completed(Long pi, String activityId) {
        return "closed.completed".equals(state(pi, activityId));
    }

    @Test
    void boundaryTimerEndsItsTaskOnlyWhenInterrupting() throws Exception {
        Long pi = start(deploy("events/timer-boundary.bpmn"));
        assertTrue(await(() -> completed(pi, "tA") && completed(pi, "tB"), 5000));
        assertEquals("closed.terminated", state(pi, "utA"));
        assertEquals("open.running", state(pi, "utB"));
        assertEquals("open.running", processState(pi));

        // Completes every work item of this instance (the remaining one is utB's), and only then
        // does the process reach its end.
        for (Map<String, Object> item : BPMEngine.getEngine().getWorklistService().getWorkList(null, null)) {
            if (pi.equals(item.get("process_instance_id"))) {
                Map<String, Object> workItem = new HashMap<String, Object>();
                workItem.put("id", item.get("id"));
                BPMEngine.getEngine().getWorklistService().completeWorkItem(workItem);
            }
        }
        assertEquals("closed.completed", processState(pi));
        assertEquals("closed.completed", state(pi, "e2"));
        // e1 never got an instance, so the process ended through e2.
        assertEquals("", state(pi, "e1"));
    }

    @Test
    void timerBehindEventBasedGatewayEndsTheOtherBranch() throws Exception {
        Long pi = start(deploy("events/timer-gateway.bpmn"));
        // Right after start the timer t is still waiting; only once it fires does the process
        // complete.
        assertEquals("open.running", state(pi, "t"));
        assertTrue(await(() -> "closed.completed".equals(processState(pi)), 5000));
        assertEquals("closed.completed", state(pi, "e1"));
        assertEquals("closed.terminated", state(pi, "c"));
        assertEquals("", state(pi, "e2"));
    }

    @Test
    void timerStartsAnInterruptingEventSubProcess() throws Exception {
        Long pi = start(deploy("events/timer-subprocess.bpmn"));
        // Before its timer fires, the event sub-process exists but has not started yet.
        assertEquals("open.notRunning.notStarted", state(pi, "esp"));
        assertTrue(await(() -> "closed.completed".equals(processState(pi)), 5000));
        assertEquals("closed.completed", state(pi, "esp"));
        assertEquals("closed.completed", state(pi, "ee"));
        assertEquals("closed.terminated", state(pi, "ut"));
    }

    @Test
    void signalReachesBoundaryIntermediateAndEventSubProcessStart() throws Exception {
        Long pi = start(deploy("events/signal.bpmn"));
        assertEquals("closed.completed", processState(pi));
        assertEquals("closed.terminated", state(pi, "ut"));
        for (String id : new String[] { "b", "e2", "c", "e3", "es", "ee", "th", "e4" }) {
            // The third argument is the assertion message, so a failure names the activity that
            // failed.
            assertEquals("closed.completed", state(pi, id), id);
        }
    }

    @Test
    void escalationCaughtByBoundaryAndEventSubProcess() throws Exception {
        Long pi = start(deploy("events/escalation.bpmn"));
        assertEquals("closed.completed", processState(pi));
        // non-interrupting boundary: the sub-process runs to its end
        assertEquals("closed.completed", state(pi, "b"));
        assertEquals("closed.completed", state(pi, "se"));
        assertEquals("closed.completed", state(pi, "sub"));
        // interrupting event sub-process start: its container's other work ends
        assertEquals("closed.completed", state(pi, "ee"));
        // Interrupting ends the user task and the other sub-process as aborted, not as terminated.
        assertEquals("closed.aborted", state(pi, "ut"));
        assertEquals("closed.aborted", state(pi, "sub2"));
        assertEquals("closed.completed", state(pi, "e1"));
    }

    @Test
    void errorEndCaughtByBoundaryThenLinkThenTerminate() throws Exception {
        Long pi = start(deploy("events/error-link-terminate.bpmn"));
        // The error end closes the sub-process as aborted, and its boundary b completes instead of
        // the normal path to e1.
        assertEquals("closed.aborted", state(pi, "sub"));
        assertEquals("closed.completed", state(pi, "b"));
        assertEquals("", state(pi, "e1"));
        assertEquals("closed.completed", state(pi, "lc"));
        assertEquals("closed.terminated", state(pi, "ut"));
        assertEquals("closed.terminated", processState(pi));
    }

    @Test
    void errorEndStartsAnInterruptingEventSubProcess() throws Exception {
        Long pi = start(deploy("events/error-subprocess.bpmn"));
        assertEquals("closed.completed", state(pi, "esp"));
        assertEquals("closed.completed", state(pi, "ee"));
        assertEquals("closed.terminated", state(pi, "ut"));
        assertEquals("closed.completed", processState(pi));
    }

    @Test
    void compensationRunsBoundaryHandlerAndEventSubProcess() throws Exception {
        Long pi = start(deploy("events/compensation.bpmn"));
        assertEquals("closed.completed", processState(pi));
        assertEquals("closed.completed", state(pi, "cb"));
        assertEquals("closed.completed", state(pi, "undo"));
        // the idle instance closed with its sub-process, the compensation ran in a new one
        assertEquals("closed.terminated,closed.completed", state(pi, "csp"));
        assertEquals("closed.completed", state(pi, "ce"));
        assertEquals("closed.completed", state(pi, "e1"));
    }

    @Test
    void conditionsCheckedAtStartAndAfterADataWrite() throws Exception {
        Long pi = start(deploy("events/conditional.bpmn"));
        assertEquals("closed.completed", processState(pi));
        // ut is ended as terminated, while every listed event and activity completes once.
        assertEquals("closed.terminated", state(pi, "ut"));
        for (String id : new String[] { "b", "e2", "c", "e3", "c2", "e4" }) {
            assertEquals("closed.completed", state(pi, id), id);
        }
    }

    @Test
    void conditionalEventSubProcessInterruptsTheWritingTask() throws Exception {
        Long pi = start(deploy("events/conditional-subprocess.bpmn"));
        assertEquals("closed.completed", processState(pi));
        assertEquals("closed.completed", state(pi, "ee"));
        // The task st that wrote the data is terminated by the event sub-process, so e1 is never
        // reached.
        assertEquals("closed.terminated", state(pi, "st"));
        assertEquals("", state(pi, "e1"));
    }
}

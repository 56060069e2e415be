/*
 * Checks that sub-processes, event sub-processes, call activities, multi-instance activities and
 * data stores leave the expected instances, nesting links and data. startDefinitions deploys and
 * starts three definitions once and keeps each run's global key. Each test then locates one
 * process by process id, namespace and that key, and only reads state through the two shared
 * services. The helpers resolve an activity's first instance and read a data item as its plain
 * value, or as decoded XML bytes when no plain value exists. No test changes state, so their order
 * does not matter.
 */
package org.dranovex.bpmn.engine.services;

import static org.dranovex.bpmn.engine.EngineTestSupport.deploy;
import static org.dranovex.bpmn.engine.EngineTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.dranovex.bpmn.engine.BPMEngine;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sub-process, event sub-process, call activities, multi-instance
 * activities and data stores. Each definition is started once; its processes run to their end
 * at once, and every test reads the instances of its own process.
 */
class SubProcessTest {

    /**
     * Taken from the engine singleton when the class loads, so the engine must already be
     * reachable at that point.
     */
    private static final ProcessService PROCESSES = BPMEngine.getEngine().getProcessService();
    private static final ActivityService ACTIVITIES = BPMEngine.getEngine().getActivityService();

    /**
     * Global keys of the three runs, set once in startDefinitions. A global key groups every
     * process instance started for one definition.
     */
    private static String subKey;
    private static String callKey;
    private static String miKey;

    @BeforeAll
    static void startDefinitions() throws Exception {
        // start returns the instance id of the started process; getProcessGlobalKey maps it to the
        // key that the other processes of the same run share.
        subKey = PROCESSES.getProcessGlobalKey(start(deploy("subprocess/subprocess.bpmn")));
        // call.bpmn is deployed together with called.bpmn so that its call activities can reach
        // processes of the imported definitions.
        callKey = PROCESSES.getProcessGlobalKey(start(deploy("subprocess/call.bpmn", "subprocess/called.bpmn")));
        miKey = PROCESSES.getProcessGlobalKey(start(deploy("subprocess/mi.bpmn", "subprocess/items.xsd")));
    }

    private static Map<String, Object> process(String key, String namespace, String processId) {
        return PROCESSES.getProcessInstance(processId, namespace, key);
    }

    /** The first instance of an activity. */
    private static Map<String, Object> activity(Map<String, Object> process, String activityId) {
        // Looks up by process instance id and activity id. For a multi-instance activity this
        // gives the first instance, which is the body (loop counter 0).
        return ACTIVITIES.getActivityInstance((Long) process.get("id"), activityId);
    }

    /** The process-level value of a data item, XML as text. */
    private static String data(Map<String, Object> process, String dataId) {
        // Fetches the plain value (false) and the XML form (true) and lets text choose between
        // them.
        return text(PROCESSES.getProcessInstanceData((Long) process.get("id"), dataId, false),
                PROCESSES.getProcessInstanceData((Long) process.get("id"), dataId, true));
    }

    private static String text(Object value, Object xml) {
        // The plain value wins when it is not null. Otherwise the XML bytes are decoded with the
        // platform charset, and null stays null. For example, a null value and the bytes of "<a/>"
        // give "<a/>".
        return value != null ? (String) value : xml == null ? null : new String((byte[]) xml);
    }

    @Test
    void embeddedSubProcessRunsFromItsStartToItsEnd() {
        Map<String, Object> sub = process(subKey, "urn:subprocess", "Sub");
        assertEquals("closed.completed", sub.get("state"));
        Map<String, Object> s1 = activity(sub, "S1");
        assertEquals("closed.completed", s1.get("state"));
        // The boundary event's outer_instance_id is S1's activity instance id, so "be" ran inside
        // S1.
        assertEquals(s1.get("id"), activity(sub, "be").get("outer_instance_id"));
        assertEquals("inside", data(sub, "n"));
    }

    @Test
    void eventSubProcessRunsInsideItsSubProcess() {
        Map<String, Object> evt = process(subKey, "urn:subprocess", "Evt");
        assertEquals("closed.completed", evt.get("state"));
        Map<String, Object> es = activity(evt, "ES");
        assertEquals("closed.completed", es.get("state"));
        // Two levels of nesting: ES runs inside S2, and et runs inside ES.
        assertEquals(activity(evt, "S2").get("id"), es.get("outer_instance_id"));
        assertEquals(es.get("id"), activity(evt, "et").get("outer_instance_id"));
        assertEquals("caught", data(evt, "m"));
    }

    @Test
    void callActivityCallsProcessOfSameDefinitions() {
        Map<String, Object> local = process(callKey, "urn:call", "Local");
        assertEquals("closed.completed", local.get("state"));
        Map<String, Object> called = process(callKey, "urn:call", "Called");
        // The called process records the call activity instance that started it, not the calling
        // process.
        assertEquals(activity(local, "lc").get("id"), called.get("calling_instance_id"));
        assertEquals("local", data(called, "Cp"));
        // The caller gets the called process's output back: Cp received "local", and the result in
        // "lb" carries the trailing "!".
        assertEquals("local!", data(local, "lb"));
    }

    @Test
    void callActivityCallsProcessOfImportedDefinitions() {
        Map<String, Object> imported = process(callKey, "urn:call", "Imported");
        assertEquals("closed.completed", imported.get("state"));
        Map<String, Object> lib = process(callKey, "urn:called", "Lib");
        assertEquals("closed.completed", lib.get("state"));
        assertEquals(activity(imported, "ic").get("id"), lib.get("calling_instance_id"));
        assertEquals("imported from lib", data(imported, "ib"));
    }

    @Test
    void callActivityRunsGlobalScriptTask() {
        Map<String, Object> global = process(callKey, "urn:call", "Global");
        assertEquals("closed.completed", global.get("state"));
        assertEquals("global?", data(global, "gb"));
    }

    @Test
    void errorEndEventOfCalledProcessIsCaughtOnCallActivity() {
        Map<String, Object> caller = process(callKey, "urn:call", "Catch");
        assertEquals("closed.completed", caller.get("state"));
        // The failing called process and the call activity are both aborted, yet the caller
        // completes through the boundary path.
        assertEquals("closed.aborted", process(callKey, "urn:call", "Fail").get("state"));
        assertEquals("closed.aborted", activity(caller, "mc").get("state"));
        // The boundary event runs in the sub-process that holds the call activity, which then ends.
        Map<String, Object> kS = activity(caller, "kS");
        // The boundary event's instance is nested in kS, the sub-process around the call activity,
        // and kS still completes.
        assertEquals(kS.get("id"), activity(caller, "mb").get("outer_instance_id"));
        assertEquals("closed.completed", activity(caller, "mx").get("state"));
        assertEquals("closed.completed", kS.get("state"));
        assertEquals("closed.completed", activity(caller, "ke").get("state"));
    }

    @Test
    void dataStoreIsWrittenAndReadUnderGlobalKey() {
        Map<String, Object> store = process(subKey, "urn:subprocess", "Store");
        assertEquals("closed.completed", store.get("state"));
        assertEquals("read 5", PROCESSES.getGlobalProcessInstanceData(subKey, "total", false));
        // Exactly one global data item exists under this key, so the store was written once and
        // then read rather than duplicated.
        assertEquals(1, PROCESSES.getGlobalProcessInstanceData(subKey).size());
    }

    @Test
    void multiInstanceActivityGathersItsOutputs() {
        Map<String, Object> miTask = process(miKey, "urn:mi", "MiTask");
        assertEquals("closed.completed", miTask.get("state"));
        String b = data(miTask, "tb");
        // The regex requires the three outputs A, B and C in this order inside a single items
        // element.
        assertTrue(b.matches("<items>.*v=\"A\".*v=\"B\".*v=\"C\".*</items>"), b);
    }

    @Test
    void multiInstanceSubProcessGathersItsOutputs() {
        Map<String, Object> miSub = process(miKey, "urn:mi", "MiSub");
        assertEquals("closed.completed", miSub.get("state"));
        String b = data(miSub, "sb");
        assertTrue(b.matches("<items>.*v=\"a2\".*v=\"b2\".*v=\"c2\".*</items>"), b);
    }

    /**
     * Multi-instance activity: the body (loop counter 0) keeps the input item and the copied
     * output item of every iteration under the iteration's loop counter; its own input item
     * stays empty.
     */
    @Test
    void loopCounterRules() {
        Map<String, Object> body = activity(process(miKey, "urn:mi", "MiTask"), "tm");
        Long bodyId = (Long) body.get("id");
        // The body has loop counter 0, and its loop cardinality 3 gives three iterations.
        assertEquals(0, body.get("loopCounter"));
        assertEquals(3, body.get("loopCardinality"));
        // The overload that takes a loop counter reads the body's copy for that iteration:
        // iteration 2's input item holds "b", iteration 3's output holds "C".
        assertTrue(text(null, ACTIVITIES.getActivityInstanceData(bodyId, 2, "tmItem", true)).contains("v=\"b\""));
        assertTrue(text(null, ACTIVITIES.getActivityInstanceData(bodyId, 3, "tmRes", true)).contains("v=\"C\""));
        // The body holds no value under "tmx".
        assertNull(ACTIVITIES.getActivityInstanceData(bodyId, "tmx", true));
    }

    /**
     * Multi-instance sub-process: a task two containers deep reads the input item and writes the
     * output item of the iteration it runs in, found by walking up its outer instances.
     */
    @Test
    void outerInstanceRules() {
        Map<String, Object> miSub = process(miKey, "urn:mi", "MiSub");
        Map<String, Object> task = activity(miSub, "vt");
        // Two steps up from vt: first the instance that directly contains it, then the iteration
        // that contains that one.
        Map<String, Object> un = ACTIVITIES.getActivityInstance((Long) task.get("outer_instance_id"));
        Map<String, Object> iteration = ACTIVITIES.getActivityInstance((Long) un.get("outer_instance_id"));
        assertEquals("sm", iteration.get("activity_id"));
        // The task ran in the first iteration, so its iteration instance has loop counter 1 and
        // hangs under the body.
        assertEquals(1, iteration.get("loopCounter"));
        Long bodyId = (Long) activity(miSub, "sm").get("id");
        assertEquals(bodyId, iteration.get("outer_instance_id"));
        // In iteration 1 the task read input item "a" and stored it as "vtx".
        assertTrue(text(null, ACTIVITIES.getActivityInstanceData((Long) task.get("id"), "vtx", true)).contains("v=\"a\""));
        Long pi = (Long) miSub.get("id");
        // Process-level data of a multi-instance sub-process is read by body instance id and loop
        // counter, e.g. output "b2" of iteration 2 and input "c" of iteration 3.
        assertTrue(text(null, PROCESSES.getProcessInstanceData(pi, bodyId, 2, "smRes", true)).contains("v=\"b2\""));
        assertTrue(text(null, PROCESSES.getProcessInstanceData(pi, bodyId, 3, "smItem", true)).contains("v=\"c\""));
    }
}

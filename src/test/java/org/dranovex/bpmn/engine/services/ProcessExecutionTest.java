package org.dranovex.bpmn.engine.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.EngineTestSupport;
import org.dranovex.bpmn.engine.log.DefaultLogger;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.junit.jupiter.api.Test;

/**
 * Gateways and their joins, script tasks, data associations and their rules, and logging,
 * through the services as startProcesses runs them.
 */
class ProcessExecutionTest {

    private final ActivityService activities = BPMEngine.getEngine().getActivityService();
    private final ProcessService processes = BPMEngine.getEngine().getProcessService();

    /**
     * Yields null for an activity that never ran, as the assertions expect.
     */
    private String state(Long processInstanceId, String activityId) {
        return (String) activities.getActivityInstance(processInstanceId, activityId).get("state");
    }

    /**
     * Maps each node the join waits for to its completed flag: 1 arrived, 0 still open. Rows are
     * gone once the join fires.
     */
    private Map<Object, Object> joinWaits(Long processInstanceId, String gatewayId) {
        Map<Object, Object> waits = new HashMap<Object, Object>();
        activities.getWaitingNodeList(processInstanceId, gatewayId)
                .forEach(row -> waits.put(row.get("wait_for_node_id"), row.get("completed")));
        return waits;
    }

    /** Exclusive gateway, parallel and inclusive fork and join, and the joins' wait bookkeeping. */
    @Test
    void gatewaysRouteAndJoin() throws Exception {
        Long id = EngineTestSupport.start(EngineTestSupport.deploy("core/walk.bpmn"));
        // every condition of the exclusive gateway is false: its default flow is taken
        assertEquals(null, state(id, "end_hi"));
        for (String node : List.of("xor", "and1", "label", "noop", "and2", "or1", "c")) {
            assertEquals("closed.completed", state(id, node), node);
        }
        // a fired join starts its node once and forgets its waits
        assertTrue(activities.getWaitingNodeList(id, "and2").isEmpty());
        // the inclusive fork skipped "d": the join waits only for the open branch "e"
        assertEquals(null, state(id, "d"));
        assertEquals("open.running", state(id, "or2"));
        // The skipped branch d counts as arrived (1), so only e keeps the join open.
        assertEquals(Map.of("c", 1, "d", 1, "e", 0), joinWaits(id, "or2"));

        Map<String, Object> item = BPMEngine.getEngine().getWorklistService().getWorkList(null, "bob").stream()
                .filter(i -> id.equals(i.get("process_instance_id"))).findFirst().get();
        // The work item map is a mutable HashMap copy of the immutable Map.of.
        BPMEngine.getEngine().getWorklistService().completeWorkItem(new HashMap<String, Object>(Map.of("id", item.get("id"))));
        assertEquals("closed.completed", state(id, "or2"));
        assertTrue(joinWaits(id, "or2").isEmpty());
        assertEquals("open.running", state(id, "approve"));

        // a later state change sets update_time, create_time keeps the start
        Thread.sleep(5);
        processes.stopProcess(id, "closed.aborted");
        Map<String, Object> row = processes.getProcessInstanceById(id);
        assertTrue(((Timestamp) row.get("create_time")).before((Timestamp) row.get("update_time")), row.toString());
    }

    /** Every statement the DAO opens while a process runs is closed again. */
    @Test
    void daoClosesItsStatements() throws Exception {
        Long definitionId = EngineTestSupport.deploy("core/walk.bpmn");
        // The real connection is kept so it can be restored afterwards.
        Connection conn = JdbcDao.getDao().getConnection();
        List<Statement> opened = new ArrayList<Statement>();
        // The proxy forwards every call and records each Statement it returns, whether plain,
        // prepared or callable.
        JdbcDao.getDao().setConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(conn, args);
                    if (result instanceof Statement) {
                        opened.add((Statement) result);
                    }
                    return result;
                }));
        try {
            EngineTestSupport.start(definitionId);
        } finally {
            // Restored even if start throws; otherwise later tests would run through the proxy.
            JdbcDao.getDao().setConnection(conn);
        }
        // Keeps the loop below from passing with nothing checked.
        assertFalse(opened.isEmpty());
        for (Statement st : opened) {
            assertTrue(st.isClosed());
        }
    }

    /** Script tasks with input and output assignments and a transformation; an empty script passes. */
    @Test
    void scriptTasksAndDataObjects() throws Exception {
        Long id = EngineTestSupport.start(EngineTestSupport.deploy("core/walk.bpmn"));
        Long calc = (Long) activities.getActivityInstance(id, "calc").get("id");
        // Script results are read back as strings.
        assertEquals("21", activities.getActivityInstanceData(calc, "calc_amount", false));
        assertEquals("42", activities.getActivityInstanceData(calc, "calc_total", false));
        assertEquals("142", processes.getProcessInstanceData(id, "do_total", false));
        assertEquals("level-high", processes.getProcessInstanceData(id, "do_level", false));
        assertEquals("closed.completed", state(id, "noop"));
    }

    /**
     * Without assignments a value passes through unchanged; structured data reaches scripts as
     * model elements; an assignment into one field of a structured target keeps the other fields.
     */
    @Test
    void dataAssociationRules() throws Exception {
        Long id = EngineTestSupport.start(EngineTestSupport.deploy("core/data.bpmn", "core/order.xsd"));
        assertEquals("closed.completed", EngineTestSupport.processState(id));
        assertEquals("plain", processes.getProcessInstanceData(id, "do_note", false));
        Long ship = (Long) activities.getActivityInstance(id, "ship").get("id");
        assertEquals("plain", activities.getActivityInstanceData(ship, "ship_note", false));
        assertEquals("new/plain", activities.getActivityInstanceData(ship, "ship_status", false));
        Long fill = (Long) activities.getActivityInstance(id, "fill").get("id");
        assertTrue(new String((byte[]) activities.getActivityInstanceData(fill, "fill_order", true))
                .startsWith("<m:order xmlns:m=\"urn:core:order\"><m:id>A1</m:id>"));
        String order = new String((byte[]) processes.getProcessInstanceData(id, "do_order", true));
        assertTrue(order.contains(">A1<") && order.contains(">new/plain<"), order);
        // the same into the data store, which keeps its other fields too
        order = new String((byte[]) processes.getGlobalProcessInstanceData(processes.getProcessGlobalKey(id), "stock", true));
        assertTrue(order.contains(">A1<") && order.contains(">new/plain<"), order);
    }

    /** The engine logs through DefaultLogger only with asaf.debug.output=true, or through the logger set. */
    @Test
    void loggingFollowsDebugOutput() throws Exception {
        Long definitionId = EngineTestSupport.deploy("core/data.bpmn", "core/order.xsd");
        PrintStream out = System.out;
        String debug = System.getProperty("asaf.debug.output");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        List<Long> logged = new ArrayList<Long>();
        try {
            // Autoflush makes each line reach the buffer before the check.
            System.setOut(new PrintStream(printed, true));
            System.setProperty("asaf.debug.output", "false");
            EngineTestSupport.start(definitionId);
            assertFalse(printed.toString().contains("Process:"), printed.toString());

            System.setProperty("asaf.debug.output", "true");
            Long id = EngineTestSupport.start(definitionId);
            // Process messages appear only with the property set to true.
            assertTrue(printed.toString().contains("Start Process: data, process_instance_id: " + id));
            assertTrue(printed.toString().contains("Complete Process: data, process_instance_id: " + id));

            // A logger that is set receives the calls in place of the debug printing. Here only
            // logStartProcess records the instance id.
            BPMEngine.getEngine().setLogger(new DefaultLogger() {
                @Override
                public void logStartProcess(Long processInstanceId, BPMNProcess process) {
                    logged.add(processInstanceId);
                }
            });
            assertEquals(List.of(EngineTestSupport.start(definitionId)), logged);
        } finally {
            System.setOut(out);
            System.setProperty("asaf.debug.output", String.valueOf(debug));
            // Reset in finally so that later tests do not use the recording logger.
            BPMEngine.getEngine().setLogger(null);
        }
    }
}

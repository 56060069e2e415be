/*
 * Starts the engine once for the whole class and then drives EngineWS only over SOAP through
 * EngineWSClient, covering the connection, the repository and definitions, process instances and
 * their data, the worklist, activity data and attachments. Every request goes through call, which
 * turns each argument into a positional argN element: a Map becomes a list of entries, null
 * becomes no element, and anything else becomes text, with byte arrays sent as Base64. The helpers
 * maps, text and bytes read the children of the response wrapper whatever their element name. All
 * tests share one engine and one database, so each test picks its rows by the id or key it created
 * itself. The stop test restarts the engine before it ends, so later tests still find it running.
 */
package org.dranovex.bpmn.engine;

import static org.dranovex.bpmn.engine.EngineWSClient.arg;
import static org.dranovex.bpmn.engine.EngineWSClient.mapArg;
import static org.dranovex.bpmn.engine.EngineWSClient.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.dranovex.bpmn.engine.EngineWSClient.Value;
import org.dranovex.ws.YaoWebService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * BPMEngine.start publishes EngineWS; a SOAP client deploys, runs and reads processes
 * through it.
 */
class StandaloneEngineTest {

    /**
     * Built once in startEngine before any test runs, and shared by every call.
     */
    private static EngineWSClient ws;

    @BeforeAll
    static void startEngine() throws Exception {
        EngineTestSupport.initDatabase();
        // Port 0 makes the OS pick a free port; the socket closes when the try ends, so only the
        // number is kept and EngineWS can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            // the port EngineWS.start reads
            new YaoWebService() {
            }.setPort(String.valueOf(socket.getLocalPort()));
        }
        // The URL reads the port back through getWebservicePort, so it matches the value set just
        // above.
        ws = new EngineWSClient("http://localhost:" + YaoWebService.getWebservicePort() + "/dranovex/ws/EngineWS",
                EngineWSClient.ENGINE_NS);
        start();
    }

    private static void start() throws Exception {
        // Also used by the stop test to restart; the assertion fails unless isRunning turns true
        // within 5000 ms.
        BPMEngine.getEngine().start(new Properties());
        assertTrue(EngineTestSupport.await(() -> BPMEngine.getEngine().getEngineWS().isRunning(), 5000));
    }

    @AfterAll
    static void stopEngine() {
        BPMEngine.getEngine().stop();
    }

    /**
     * A null name makes EngineWSClient.maps read every child of the wrapper as one map, e.g. one
     * per row of a list result.
     */
    private static List<Map<String, Value>> maps(String operation, Object... args) throws Exception {
        return EngineWSClient.maps(call(operation, args), null);
    }

    /**
     * Gives the text of the wrapper's first child whatever its name, or null when the response has
     * no child.
     */
    private static String text(String operation, Object... args) throws Exception {
        return EngineWSClient.text(call(operation, args), null);
    }

    /**
     * A missing result stays null, while any present text is Base64-decoded; after
     * deleteDefinition the content comes back as an empty array, not null.
     */
    private static byte[] bytes(String operation, Object... args) throws Exception {
        String text = text(operation, args);
        return text == null ? null : Base64.getDecoder().decode(text);
    }

    /** Calls an EngineWS operation; Map arguments go as maps, null ones are left out. */
    @SuppressWarnings("unchecked")
    private static Element call(String operation, Object... args) throws Exception {
        // Argument i always becomes argi, so a null argument still uses up its index:
        // maps("getWorkList", null, owner) sends only arg1.
        String[] parameters = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            parameters[i] = args[i] instanceof Map ? mapArg(i, (Map<String, Value>) args[i]) : arg(i, args[i]);
        }
        return ws.call(operation, parameters);
    }

    /**
     * Turns rows with data_name and data_value into a name-to-text map; a row without data_value
     * maps to null, and a repeated name keeps the last row.
     */
    private static Map<String, String> byName(List<Map<String, Value>> rows) {
        Map<String, String> data = new HashMap<String, String>();
        rows.forEach(row -> data.put(row.get("data_name").text(),
                row.get("data_value") == null ? null : row.get("data_value").text()));
        return data;
    }

    /**
     * Deploys core/walk.bpmn and starts one instance of version 1 owned by tester; the deploy
     * result goes in as the map's id, value(1) travels as xs:int, and the text response is parsed
     * as the new process instance id.
     */
    private static Long startWalk() throws Exception {
        return Long.valueOf(text("startProcesses", Map.of("id", value(EngineTestSupport.deploy("core/walk.bpmn")),
                "def_name", value("walk"), "version", value(1), "owner", value("tester"))));
    }

    /**
     * Other tests may leave work items in the shared database, so the list is filtered by this
     * instance's id; get() throws when no item exists.
     */
    private static Map<String, Value> workItem(String owner, Long processInstanceId) throws Exception {
        return maps("getWorkList", null, owner).stream()
                .filter(item -> item.get("process_instance_id").asLong() == processInstanceId).findFirst().get();
    }

    @Test
    void startPublishesEngineWSAndStopTakesItDown() throws Exception {
        assertEquals("success", text("testConnection"));
        assertTrue(BPMEngine.getEngine().getSchedulerService().getQuartzSchedulerService().getScheduler().isStarted());
        BPMEngine.getEngine().stop();
        assertFalse(BPMEngine.getEngine().getEngineWS().isRunning());
        assertNull(BPMEngine.getEngine().getSchedulerService().getQuartzSchedulerService().getScheduler());
        // Once stopped, nothing listens on the port, so HttpClient.send throws an IOException
        // before any SOAP reply.
        assertThrows(IOException.class, () -> text("testConnection"));
        start();
        assertEquals("success", text("testConnection"));
    }

    @Test
    void repository() throws Exception {
        // The shared repository may hold rows from earlier runs, so the stored row is picked out
        // of the list by its id.
        Long repositoryId = EngineTestSupport.store("core/data.bpmn", "core/order.xsd");
        Map<String, Value> row = maps("getBPMNDefinitionListFromRepo").stream()
                .filter(r -> r.get("id").asLong() == repositoryId).findFirst().get();
        byte[] content = EngineTestSupport.read("core/data.bpmn");
        assertArrayEquals(content, bytes("getBPMNDefinitionContentFromRepo", repositoryId));
        assertEquals("urn:core:order", maps("getBPMNImportedElementListFromRepo", repositoryId).get(0).get("namespace").text());

        // The repository row itself, with all its columns, is sent back as the map argument that
        // createDefinition copies from.
        Long definitionId = Long.valueOf(text("createDefinition", row));
        assertArrayEquals(content, bytes("getBPMNDefinitionContent", definitionId));
        assertEquals("core/order.xsd", maps("getBPMNImportedElementList", definitionId).get(0).get("location").text());
        assertArrayEquals(EngineTestSupport.read("core/order.xsd"),
                bytes("getBPMNImportedElementContent", definitionId, "urn:core:order"));
        byte[] walk = EngineTestSupport.read("core/walk.bpmn");
        // The BPMN bytes go as Base64 text through element, and the next read must return them
        // unchanged.
        call("updateDefinition", definitionId, walk);
        assertArrayEquals(walk, bytes("getBPMNDefinitionContent", definitionId));
        call("deleteDefinition", definitionId);
        assertTrue(maps("getBPMNImportedElementList", definitionId).isEmpty());
        // A deleted definition gives empty content rather than a missing result, so bytes returns
        // an empty array.
        assertEquals(0, bytes("getBPMNDefinitionContent", definitionId).length);
    }

    @Test
    void processes() throws Exception {
        Long id = startWalk();
        Map<String, Value> instance = maps("getProcessInstanceById", id).get(0);
        String key = instance.get("global_key").text();
        assertEquals("open.running", instance.get("state").text());
        assertTrue(maps("getProcessInstanceList", "open").stream().anyMatch(p -> p.get("id").asLong() == id));
        // getProcessInstances is queried by the global key read from the instance and the state
        // open.
        assertEquals(id, maps("getProcessInstances", key, "open").get(0).get("id").asLong());
        assertEquals(id, maps("getProcessInstance", "walk", "http://test.dranovex.org/core/walk", key).get(0).get("id").asLong());
        assertEquals("142", byName(maps("getProcessInstanceData", id)).get("total"));
        assertEquals(Set.of("audit"), byName(maps("getGlobalProcessInstanceData", key)).keySet());
        call("deleteGlobaProcessInstanceData", key);
        assertTrue(maps("getGlobalProcessInstanceData", key).isEmpty());

        call("stopProcesses", key, "closed.aborted");
        assertEquals("closed.aborted", maps("getProcessInstanceById", id).get(0).get("state").text());
        assertTrue(EngineWSClient.texts(call("getActiveActivities", id), null).isEmpty());
        call("deleteProcessInstance", id);
        // After deletion the lookup still returns one result element, but it holds no entries, so
        // the map is empty.
        assertTrue(maps("getProcessInstanceById", id).get(0).isEmpty());
    }

    @Test
    void userTasksThroughTheWorklist() throws Exception {
        // Adds ann to YAO_USER so the approve item can show the owner name Ann Smith.
        EngineTestSupport.initDatabase().createStatement().execute("INSERT INTO YAO_USER VALUES('ann', 'Ann Smith')");
        Long id = startWalk();
        // the only potential owner of "e" owns it
        Map<String, Value> check = workItem("bob", id);
        assertEquals("open.running", check.get("state").text());
        // Only the work item id is sent; no data is written at this step.
        call("completeWorkItem", Map.of("id", check.get("id")));

        Map<String, Value> approve = workItem("ann", id);
        assertEquals("approve", approve.get("activity_id").text());
        assertEquals("Ann Smith", approve.get("ownerName").text());
        assertTrue(maps("getWorkItemOwners", null, "ann").stream().anyMatch(o -> "Ann Smith".equals(o.get("name").text())));
        // The extra map entry approved=yes is written as process data, which is checked at the
        // end.
        call("completeWorkItem", Map.of("id", approve.get("id"), "approved", value("yes")));
        assertEquals("closed.completed", maps("getProcessInstanceById", id).get(0).get("state").text());
        assertEquals("yes", byName(maps("getProcessInstanceData", id)).get("approved"));
    }

    @Test
    void activities() throws Exception {
        Long id = startWalk();
        // Compared as sets, since the order of the returned activity ids is not checked.
        assertEquals(Set.of("or2", "e"), Set.copyOf(EngineWSClient.texts(call("getActiveActivities", id), null)));
        Map<String, Value> calc = maps("getActivityInstance", id, "calc").get(0);
        assertEquals("closed.completed", calc.get("state").text());
        Long calcId = calc.get("id").asLong();
        assertEquals("42", text("getActivityInstanceData", calcId, "calc_total"));
        assertEquals(Map.of("amount", "21", "total", "42"), byName(maps("getActivityInstanceDataList", id, "calc")));
        // The same data item is written twice, once with the flag false and read back as text,
        // then with the flag true and read back through the bytes operation.
        call("updateActivityInstanceData", calcId, "calc_total", "99", false);
        assertEquals("99", text("getActivityInstanceData", calcId, "calc_total"));
        call("updateActivityInstanceData", calcId, "calc_total", "<x/>", true);
        assertEquals("<x/>", new String(bytes("getActivityInstanceDataBytes", calcId, "calc_total")));
    }

    @Test
    void attachments() throws Exception {
        // A fresh random key keeps this test's attachments apart from rows left by other runs.
        String key = UUID.randomUUID().toString();
        // The result is copied into a HashMap so file_name can be added before it goes back to
        // createAttachment.
        Map<String, Value> attachment = new HashMap<String, Value>(maps("newAttachment", key, 7L, "ann").get(0));
        // Attachment ids are numbered for each key, so the first one is ATTACH_1 and the next is
        // ATTACH_2.
        assertEquals("ATTACH_1", attachment.get("attachment_id").text());
        attachment.put("file_name", value("note.txt"));
        Long id = Long.valueOf(text("createAttachment", attachment, "hello".getBytes()));
        assertEquals(7L, maps("getAttachments", key).get(0).get("work_item_id").asLong());
        assertEquals(List.of("ATTACH_1:note.txt"), EngineWSClient.texts(call("getAttachmentNames", key), null));
        assertEquals("hello", new String(bytes("getAttachmentContentById", id)));
        assertEquals("hello", new String(bytes("getAttachmentContent", key, "ATTACH_1")));
        byte[] headed = bytes("getAttachmentBase64Content", key, "ATTACH_1", "note.txt");
        // The response begins with a header "id:name", and the content starts at byte offset 255.
        assertEquals("ATTACH_1:note.txt", new String(headed, 0, 17));
        assertEquals("hello", new String(headed, 255, 5));
        // A 300-character name still leaves the content at offset 255, so the header has that
        // fixed size whatever the name's length.
        headed = bytes("getAttachmentBase64Content", key, "ATTACH_1", "n".repeat(300));
        assertEquals("hello", new String(headed, 255, 5));

        call("updateAttachment", id, "renamed");
        assertEquals("renamed", maps("getAttachments", key).get(0).get("description").text());
        Map<String, Value> second = maps("newAttachment", key, 7L, "ann").get(0);
        assertEquals("ATTACH_2", second.get("attachment_id").text());
        call("createAttachment", second, "x".getBytes());
        call("deleteAttachment", id);
        // The second attachment was created without a file_name, so its name is listed as null.
        assertEquals(List.of("ATTACH_2:null"), EngineWSClient.texts(call("getAttachmentNames", key), null));
        call("deleteAttachments", key);
        assertTrue(maps("getAttachments", key).isEmpty());
    }
}

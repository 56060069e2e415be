/*
 * Boots the web application in embedded Jetty and drives it only through its public interfaces:
 * SOAP through EngineWSClient, a websocket, and direct database checks. The tests run in their
 * declared order, because each relies on the database, and for the first on the server, that
 * earlier steps leave. startWebApp clears the previous database folder, points dranovex.db at it,
 * starts the server and fills the repository. The helpers chain SOAP calls (deploy, start,
 * instance, workItem) and turn responses into Value maps or decoded bytes. startServer replaces
 * the static server, base and engine, so after the restart every later call goes to the new
 * server.
 */
package org.dranovex.bpmn.engine.web;

import static org.dranovex.bpmn.engine.EngineWSClient.arg;
import static org.dranovex.bpmn.engine.EngineWSClient.element;
import static org.dranovex.bpmn.engine.EngineWSClient.mapArg;
import static org.dranovex.bpmn.engine.EngineWSClient.maps;
import static org.dranovex.bpmn.engine.EngineWSClient.text;
import static org.dranovex.bpmn.engine.EngineWSClient.texts;
import static org.dranovex.bpmn.engine.EngineWSClient.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;
import jakarta.websocket.server.ServerContainer;

import java.net.URI;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.rules.RuleServiceProviderManager;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.EngineWSClient;
import org.dranovex.bpmn.engine.EngineWSClient.Value;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.utils.Utils;
import org.dranovex.ws.YaoWebService;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Element;

/**
 * The web root src/main/webapp (with the Quartz DDL the build puts into
 * target/webapp-generated) in an embedded Jetty on a free localhost port, context /dranovex, its
 * data sources from WEB-INF/jetty-env.xml on a fresh HSQLDB under target/web-test-db. Clients
 * call it over SOAP and the event websocket.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineWebAppTest {

    /**
     * Target namespace of the test definition's processes, used to look up the "approval" process.
     */
    private static final String TEST_NS = "http://www.dranovex.org/test/web";
    /**
     * Namespace of the imported schema; tests check it round-trips through the repository and the
     * runtime definition.
     */
    private static final String TYPES_NS = "http://www.dranovex.org/test/web/types";

    private static Server server;
    private static String base;
    /**
     * SOAP client for the engine service of whichever server startServer last started.
     */
    private static EngineWSClient engine;

    @BeforeAll
    static void startWebApp() throws Exception {
        Path db = Path.of("target/web-test-db");
        if (Files.exists(db)) {
            try (Stream<Path> files = Files.walk(db)) {
                // Reverse order lists each folder's files before the folder itself, because
                // File.delete cannot remove a non-empty directory.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Two folders below the project, as target/db of mvn jetty:run, so examples.sql finds its files.
        System.setProperty("dranovex.db", "target/web-test-db/dranovex");

        // A null descriptor leaves the web root's own WEB-INF/web.xml in use.
        startServer(null);

        // The repository as the README fills it, plus the test definition with an imported element,
        // and the user of the test's user task.
        Connection repo = JdbcDao.getDao().getRepoConnection();
        Utils.executeSQL(repo, Files.newInputStream(Path.of("src/main/resources/examples/examples.sql")));
        // Inserts the test definition as revision 1 and head. Generated keys are requested so that
        // the imported schema can be linked to this row.
        PreparedStatement definition = repo.prepareStatement("INSERT INTO YAO_DEFINITIONS (DEF_ID, DEF_NAME,"
                + " NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, CREATE_TIME, REVISION, HEAD) VALUES (?, ?, 1, ?, 'test', ?, 1, 1)",
                Statement.RETURN_GENERATED_KEYS);
        definition.setString(1, "webTest");
        definition.setString(2, "Web test: user task");
        definition.setBytes(3, resource("usertask.bpmn"));
        definition.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        definition.executeUpdate();
        ResultSet keys = definition.getGeneratedKeys();
        // Moves to the single generated key, which becomes MAIN_DEF_ID of the imported element
        // below.
        keys.next();
        PreparedStatement imported = repo.prepareStatement("INSERT INTO YAO_DEFINITIONS_IMPORTED_ELEMENTS (MAIN_DEF_ID,"
                + " DEF_ID, DEF_NAME, NAMESPACE, LOCATION, TYPE, ELEMENT_CONTENT, CREATE_TIME) VALUES (?, 'types', 'types', ?,"
                + " 'types.xsd', 'http://www.w3.org/2001/XMLSchema', ?, ?)");
        imported.setLong(1, keys.getLong(1));
        imported.setString(2, TYPES_NS);
        imported.setBytes(3, resource("types.xsd"));
        imported.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        imported.executeUpdate();
        // The owner of the test's user task, whose name the worklist test expects on the work
        // item.
        repo.createStatement().executeUpdate("INSERT INTO YAO_USER (USER_CODE, USER_NAME) VALUES ('u1', 'User One')");
    }

    @AfterAll
    static void stopWebApp() throws Exception {
        server.stop();
        // Later tests in this JVM see the engine as if no web application had run in it.
        BPMEngine.getEngine().getEndPointService().setServletContext(null);
        BPMEngine.getEngine().setEventService(null);
        JdbcDao.getDao().setQuotes("");
        System.clearProperty("asaf.debug.output");
        System.clearProperty("dranovex.db");
    }

    /** Deploys the web root in a new server on a free port, with another web.xml if one is given. */
    private static void startServer(String descriptor) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS choose. The real port is read from the connector only after
        // server.start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/dranovex");
        ResourceFactory resources = ResourceFactory.of(server);
        // Files are looked up in src/main/webapp first and then in the generated folder.
        webapp.setBaseResource(ResourceFactory.combine(resources.newResource(Path.of("src/main/webapp")),
                resources.newResource(Path.of("target/webapp-generated"))));
        webapp.setDescriptor(descriptor);
        webapp.setExtraClasspath("target/classes");
        // The web application's class loader asks the test class loader first, so both sides share
        // one copy of the engine classes. That is why the test can read the singletons the web
        // application set up.
        webapp.setParentLoaderPriority(true);
        // A failing web application makes server.start throw, instead of leaving the context
        // unavailable while the tests go on.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/dranovex";
        engine = new EngineWSClient(base + "/ws/EngineWS", EngineWSClient.ENGINE_NS);
    }

    @Test
    @Order(1)
    void bootShutdownAndRestart() throws Exception {
        // Fresh database: the schema and Quartz's tables were created.
        Connection connection = JdbcDao.getDao().getConnection();
        // A fresh database gets the schema version row written at boot.
        assertEquals("5.3.1", single(connection, "SELECT VALUE FROM YAO_ENGINE_PROPERTY WHERE NAME = 'schema.version'"));
        // Quartz's tables exist but hold no jobs.
        assertEquals("0", single(connection, "SELECT COUNT(*) FROM QRTZ_JOB_DETAILS"));
        assertNotNull(RuleServiceProviderManager.getRuleServiceProvider("org.dranovex.dmn.engine"));
        // The example end points of both example definitions are registered at boot.
        assertNotNull(YaoWebService.getEndPointManager().getEndPointInfo("/dranovex/ws/_1685709515655/_2"));
        assertNotNull(YaoWebService.getEndPointManager().getEndPointInfo("/dranovex/ws/_1685709821889/_5"));
        assertEquals(200, status(base + "/ws/EngineWS?wsdl"));
        assertTrue(BPMEngine.getEngine().getSchedulerService().getQuartzSchedulerService().getScheduler().isStarted());
        Long instance = start(deploy("webTest"));

        server.stop();
        // Stopping the server also shuts down the scheduler and the DAO connection, which read as
        // null afterwards, and closes the connection.
        assertNull(BPMEngine.getEngine().getSchedulerService().getQuartzSchedulerService().getScheduler());
        assertNull(JdbcDao.getDao().getConnection());
        assertTrue(connection.isClosed());

        // Second start, without the debug-log parameter: schema.version is found, nothing is
        // re-created and the data is kept.
        Path webXml = Path.of("target/web-no-debug-log.xml");
        // Writes a copy of web.xml without that context parameter. (?s) lets the lazy .*? span
        // lines, and it stops at the first closing tag, so only that one parameter goes.
        Files.writeString(webXml, Files.readString(Path.of("src/main/webapp/WEB-INF/web.xml"))
                .replaceAll("(?s)<context-param>\\s*<param-name>dranovex:show-debug-log.*?</context-param>", ""));
        startServer(webXml.toString());
        // Exactly one schema.version row after the second boot, so the schema was found and not
        // inserted again.
        assertEquals("1", single(JdbcDao.getDao().getConnection(),
                "SELECT COUNT(*) FROM YAO_ENGINE_PROPERTY WHERE NAME = 'schema.version'"));
        assertEquals("success", text(engine.call("testConnection"), "result"));
        // The instance started before the restart is still running, so its data was kept.
        assertEquals("open.running", instance(instance).get("state").text());
        assertTrue(BPMEngine.getEngine().getSchedulerService().getQuartzSchedulerService().getScheduler().isStarted());
    }

    @Test
    @Order(2)
    void repository() throws Exception {
        assertEquals("success", text(engine.call("testConnection"), "result"));
        // The head repository row of webTest; it is also the map passed to createDefinition below.
        Map<String, Value> row = repositoryRow("webTest");
        long repoId = row.get("id").asLong();
        // bytes decodes the Base64 response text, so the stored definition must come back byte for
        // byte.
        assertArrayEquals(resource("usertask.bpmn"), bytes(engine.call("getBPMNDefinitionContentFromRepo", arg(0, repoId)), "definitionContent"));
        assertEquals(TYPES_NS, maps(engine.call("getBPMNImportedElementListFromRepo", arg(0, repoId)), "importedElement").get(0).get("namespace").text());

        // Deploying from the repository returns the new runtime definition id, which differs from
        // the repository id.
        long id = Long.parseLong(text(engine.call("createDefinition", mapArg(0, row)), "defId"));
        assertArrayEquals(resource("usertask.bpmn"), bytes(engine.call("getBPMNDefinitionContent", arg(0, id)), "definitionContent"));
        assertEquals(TYPES_NS, maps(engine.call("getBPMNImportedElementList", arg(0, id)), "importedElement").get(0).get("namespace").text());
        assertArrayEquals(resource("types.xsd"), bytes(engine.call("getBPMNImportedElementContent", arg(0, id), arg(1, TYPES_NS)), "importedElementContent"));

        // A changed copy that renames "Approve" to "Review"; updateDefinition must store exactly
        // these bytes.
        byte[] changed = new String(resource("usertask.bpmn"), StandardCharsets.UTF_8).replace("Approve", "Review").getBytes(StandardCharsets.UTF_8);
        engine.call("updateDefinition", arg(0, id), arg(1, changed));
        assertArrayEquals(changed, bytes(engine.call("getBPMNDefinitionContent", arg(0, id)), "definitionContent"));
        engine.call("deleteDefinition", arg(0, id));
        String deleted = text(engine.call("getBPMNDefinitionContent", arg(0, id)), "definitionContent");
        // A deleted definition yields no content, given back as either a missing or an empty
        // element.
        assertTrue(deleted == null || deleted.isEmpty());
    }

    @Test
    @Order(3)
    void processes() throws Exception {
        Long id = start(deploy("webTest"));
        Map<String, Value> instance = instance(id);
        String globalKey = instance.get("global_key").text();
        assertEquals("open.running", instance.get("state").text());
        assertTrue(ids(maps(engine.call("getProcessInstanceList", arg(0, "open")), "processInstance")).contains(id));
        // Only this instance carries its global key.
        assertEquals(List.of(id), ids(maps(engine.call("getProcessInstances", arg(0, globalKey)), "processInstance")));
        // Lookup by process id, namespace and global key gives the same instance.
        assertEquals(id, maps(engine.call("getProcessInstance", arg(0, "approval"), arg(1, TEST_NS), arg(2, globalKey)), "processInstance").get(0).get("id").asLong());

        assertEquals("_request", maps(engine.call("getProcessInstanceData", arg(0, id)), "data").get(0).get("data_id").text());
        assertEquals("counter", maps(engine.call("getGlobalProcessInstanceData", arg(0, globalKey)), "data").get(0).get("data_name").text());
        engine.call("deleteGlobaProcessInstanceData", arg(0, globalKey));
        assertTrue(maps(engine.call("getGlobalProcessInstanceData", arg(0, globalKey)), "data").isEmpty());

        // Stops every process under the global key, with the given closing state.
        engine.call("stopProcesses", arg(0, globalKey), arg(1, "closed.aborted"));
        assertEquals("closed.aborted", instance(id).get("state").text());
        engine.call("deleteProcessInstance", arg(0, id));
        assertTrue(instance(id).isEmpty());
    }

    @Test
    @Order(4)
    void worklist() throws Exception {
        Long id = start(deploy("webTest"));
        Map<String, Value> item = workItem(id);
        // The work item goes to u1, and the owner's display name is joined in from YAO_USER.
        assertEquals("u1", item.get("owner").text());
        assertEquals("User One", item.get("ownerName").text());
        // The user code is the second argument (index 1).
        assertTrue(maps(engine.call("getWorkItemOwners", arg(1, "u1")), "owner").stream()
                .anyMatch(owner -> "User One".equals(owner.get("name").text())));

        Map<String, Value> completion = new LinkedHashMap<String, Value>();
        completion.put("id", item.get("id"));
        // Extra fields of the completion map are stored as activity data; "decision" ends up in
        // "_approve_decision".
        completion.put("decision", value("approved"));
        engine.call("completeWorkItem", mapArg(0, completion));
        assertEquals("closed.completed", instance(id).get("state").text());
        assertEquals("approved", text(engine.call("getActivityInstanceData", arg(0, item.get("activity_instance_id").asLong()),
                arg(1, "_approve_decision")), "data"));
    }

    @Test
    @Order(5)
    void activities() throws Exception {
        Long id = start(deploy("webTest"));
        // Right after start only the user task is active.
        assertEquals(List.of("_approve"), texts(engine.call("getActiveActivities", arg(0, id)), "activityId"));
        long activity = maps(engine.call("getActivityInstance", arg(0, id), arg(1, "_approve")), "activityInstance").get(0).get("id").asLong();

        // The last argument picks the plain form (false) or the XML form (true). The XML form is
        // read back as bytes through getActivityInstanceDataBytes.
        engine.call("updateActivityInstanceData", arg(0, activity), arg(1, "_approve_decision"), arg(2, "maybe"), arg(3, false));
        assertEquals("maybe", text(engine.call("getActivityInstanceData", arg(0, activity), arg(1, "_approve_decision")), "data"));
        engine.call("updateActivityInstanceData", arg(0, activity), arg(1, "_approve_decision"), arg(2, "<d>yes</d>"), arg(3, true));
        assertArrayEquals("<d>yes</d>".getBytes(StandardCharsets.UTF_8),
                bytes(engine.call("getActivityInstanceDataBytes", arg(0, activity), arg(1, "_approve_decision")), "data"));
        assertTrue(maps(engine.call("getActivityInstanceDataList", arg(0, id), arg(1, "_approve")), "data").stream()
                .anyMatch(data -> "_approve_decision".equals(data.get("data_id").text())));
    }

    @Test
    @Order(6)
    void attachments() throws Exception {
        Long id = start(deploy("webTest"));
        String globalKey = instance(id).get("global_key").text();
        long workItemId = workItem(id).get("id").asLong();
        byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);

        // newAttachment returns a template row with a generated attachment id, here "ATTACH_1" as
        // the first attachment of this global key.
        Map<String, Value> attachment = maps(engine.call("newAttachment", arg(0, globalKey), arg(1, workItemId), arg(2, "u1")), "attachment").get(0);
        assertEquals("ATTACH_1", attachment.get("attachment_id").text());
        attachment.put("file_name", value("a.txt"));
        // The filled template and the content are stored together; the reply carries the new row
        // id.
        long attachmentId = Long.parseLong(text(engine.call("createAttachment", mapArg(0, attachment), arg(1, hello)), "attachId"));
        assertEquals(1, maps(engine.call("getAttachments", arg(0, globalKey)), "attachment").size());
        // Names come back as attachment id and file name joined by a colon.
        assertEquals(List.of("ATTACH_1:a.txt"), texts(engine.call("getAttachmentNames", arg(0, globalKey)), "attachment"));

        assertArrayEquals(hello, bytes(engine.call("getAttachmentContentById", arg(0, attachmentId)), "attachmentContent"));
        assertArrayEquals(hello, bytes(engine.call("getAttachmentContent", arg(0, globalKey), arg(1, "ATTACH_1")), "attachmentContent"));
        byte[] withHeader = bytes(engine.call("getAttachmentBase64Content", arg(0, globalKey), arg(1, "ATTACH_1"), arg(2, "a.txt")), "attachmentContent");
        // The Base64 variant puts a fixed 255-byte header before the content, so "hello" gives 255
        // + 5 = 260 bytes.
        assertEquals(255 + hello.length, withHeader.length);
        // The header starts with "ATTACH_1:a.txt", whose 14 bytes are read here.
        assertEquals("ATTACH_1:a.txt", new String(withHeader, 0, 14, StandardCharsets.UTF_8));

        engine.call("updateAttachment", arg(0, attachmentId), arg(1, "greeting"));
        assertEquals("greeting", maps(engine.call("getAttachments", arg(0, globalKey)), "attachment").get(0).get("description").text());
        engine.call("deleteAttachment", arg(0, attachmentId));
        assertTrue(texts(engine.call("getAttachmentNames", arg(0, globalKey)), "attachment").isEmpty());

        // The same template row is stored again, so deleteAttachments has something to remove for
        // the whole key.
        engine.call("createAttachment", mapArg(0, attachment), arg(1, hello));
        engine.call("deleteAttachments", arg(0, globalKey));
        assertTrue(maps(engine.call("getAttachments", arg(0, globalKey)), "attachment").isEmpty());
    }

    @Test
    @Order(7)
    void eventWebsocket() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // The engine's sessions outlast the container's idle timeout, here made short.
        ((ServerContainer) server.getDescendant(WebAppContext.class).getServletContext()
                .getAttribute(ServerContainer.class.getName())).setDefaultMaxSessionIdleTimeout(300);
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        Session session = container.connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // Every text message from the server is queued for next to consume.
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) events::add);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create(base.replace("http:", "ws:") + "/websocket/event"));
        try {
            // The wait is longer than the 300 ms idle timeout, so the events below only arrive if
            // the engine's session survives it.
            Thread.sleep(800);
            Long id = start(deploy("webTest"));
            assertEquals("instanceChange", next(events, "instanceChange"));
            // Firing a view event with true sends the event name and the flag joined by ":::".
            BPMEngine.getEngine().fireViewEvent("instanceChange", true);
            assertEquals("instanceChange:::true", next(events, "instanceChange:::true"));
            Map<String, Value> completion = new LinkedHashMap<String, Value>();
            completion.put("id", workItem(id).get("id"));
            engine.call("completeWorkItem", mapArg(0, completion));
            assertEquals("workItemChange", next(events, "workItemChange"));
        } finally {
            session.close();
            // Stops the client container too, which closes the client side of the websocket
            // connection.
            LifeCycle.stop(container);
        }
    }

    @Test
    @Order(8)
    void exampleEndpoints() throws Exception {
        // Message start event _2 of _1685709515655: ExampleEndPoint.register delivers the user.
        Long registration = start(deploy("_1685709515655"));
        EngineWSClient register = new EngineWSClient(base + "/ws/_1685709515655/_2", EngineWSClient.ENDPOINT_NS);
        // The message start event takes the user element and answers "success"; the registration
        // instance then completes with the user stored as data.
        assertEquals("success", text(register.call("register", "<user>" + element("name", "Ann")
                + element("email", "ann@example.org") + "</user>"), "result"));
        assertEquals("closed.completed", instance(registration).get("state").text());
        assertTrue(maps(engine.call("getProcessInstanceData", arg(0, registration)), "data").get(0)
                .get("data_value").text().contains("<name>Ann</name>"));

        // Receive task _5 of _1685709821889: ExampleEndPointForReceiveTask.receive completes it.
        Long receiving = start(deploy("_1685709821889"));
        assertEquals(List.of("_5"), texts(engine.call("getActiveActivities", arg(0, receiving)), "activityId"));
        EngineWSClient receive = new EngineWSClient(base + "/ws/_1685709821889/_5", EngineWSClient.ENDPOINT_NS);
        // The receive task's end point takes the message and the instance id as separate parts and
        // completes that instance.
        assertEquals("success", text(receive.call("receive", "<message>" + element("content", "Hello engine") + "</message>",
                element("instance_id", receiving)), "result"));
        assertEquals("closed.completed", instance(receiving).get("state").text());
        assertTrue(maps(engine.call("getProcessInstanceData", arg(0, receiving)), "data").get(0)
                .get("data_value").text().contains("<content>Hello engine</content>"));
    }

    /** The repository row (current revision) of a definitions id. */
    private static Map<String, Value> repositoryRow(String definitionId) throws Exception {
        // Throws NoSuchElementException when the repository has no row for the id, failing the
        // calling test.
        return maps(engine.call("getBPMNDefinitionListFromRepo"), "definition").stream()
                .filter(row -> definitionId.equals(row.get("definition_id").text())).findFirst().orElseThrow();
    }

    /** Deploys the repository definition with createDefinition; returns the runtime definition id. */
    private static long deploy(String definitionId) throws Exception {
        return Long.parseLong(text(engine.call("createDefinition", mapArg(0, repositoryRow(definitionId))), "defId"));
    }

    /** Starts the processes of a deployed definition; returns the instance id. */
    private static Long start(long definitionId) throws Exception {
        // The fields startProcesses reads: the runtime definition id, a name, a version and the
        // owner.
        Map<String, Value> request = new LinkedHashMap<String, Value>();
        request.put("id", value(definitionId));
        request.put("def_name", value("test"));
        request.put("version", value(1));
        request.put("owner", value("tester"));
        return Long.valueOf(text(engine.call("startProcesses", mapArg(0, request)), "processInstanceId"));
    }

    private static Map<String, Value> instance(Long id) throws Exception {
        return maps(engine.call("getProcessInstanceById", arg(0, id)), "processInstance").get(0);
    }

    /** The open work item of u1 in the instance. */
    private static Map<String, Value> workItem(Long id) throws Exception {
        // Filters u1's work list to the given instance and throws if none is open.
        return maps(engine.call("getWorkList", arg(1, "u1")), "workItem").stream()
                .filter(item -> item.get("process_instance_id").asLong() == id).findFirst().orElseThrow();
    }

    private static List<Long> ids(List<Map<String, Value>> rows) {
        return rows.stream().map(row -> row.get("id").asLong()).toList();
    }

    private static byte[] bytes(Element response, String name) {
        String text = text(response, name);
        // Response content is Base64 text. A missing element stays null, so assertArrayEquals
        // reports null instead of a decode error.
        return text == null ? null : java.util.Base64.getDecoder().decode(text);
    }

    private static byte[] resource(String name) throws Exception {
        return Files.readAllBytes(Path.of("src/test/resources/web", name));
    }

    private static String single(Connection connection, String sql) throws Exception {
        // Returns the first column of the first row as text, so COUNT(*) comes back as "0" or "1".
        ResultSet rs = connection.createStatement().executeQuery(sql);
        rs.next();
        return rs.getString(1);
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            // Disconnecting releases the connection whatever the response code was.
            connection.disconnect();
        }
    }

    /** Waits up to ten seconds for the event, skipping others. */
    private static String next(BlockingQueue<String> events, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String event;
        // Each poll waits only for the time left until the deadline. Events that do not match are
        // dropped.
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.equals(expected)) {
                return event;
            }
        }
        // Null after ten seconds without the expected event, which fails the caller's
        // assertEquals.
        return null;
    }
}

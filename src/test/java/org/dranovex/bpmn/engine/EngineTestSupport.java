package org.dranovex.bpmn.engine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.utils.Utils;
import org.dranovex.model.util.XMLModelUtils;
import org.w3c.dom.Element;

/**
 * Shared set-up of the engine tests: one in-memory HSQLDB, created by the web app's init.sql,
 * serves both connections of JdbcDao; definitions of src/test/resources go into the repository
 * table and are deployed as a client deploys them.
 */
public final class EngineTestSupport {

    /**
     * Shared by all engine tests in the JVM; reopened only once it is closed, e.g. by the
     * activator's stop.
     */
    private static Connection connection;

    private EngineTestSupport() {
    }

    public static synchronized Connection initDatabase() throws Exception {
        if (connection == null || connection.isClosed()) {
            // A new database name each time makes init.sql run on an empty schema, so its tables
            // never clash with ones left in an earlier in-memory database.
            connection = DriverManager.getConnection("jdbc:hsqldb:mem:engine" + System.nanoTime(), "SA", "");
            try (InputStream in = new FileInputStream("src/main/webapp/META-INF/db/hsqldb/init.sql")) {
                Utils.executeSQL(connection, in);
            }
        }
        // Set on every call, since another test may have replaced or closed the DAO's connections.
        JdbcDao.getDao().setQuotes("\"");
        JdbcDao.getDao().setConnection(connection);
        JdbcDao.getDao().setRepoConnection(connection);
        return connection;
    }

    public static byte[] read(String resource) throws Exception {
        try (InputStream in = EngineTestSupport.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource gives a null stream and fails here with a NullPointerException.
            return in.readAllBytes();
        }
    }

    /**
     * Stores the definition and its imported documents in the repository tables; the imports are
     * keyed by their target namespace, typed by the namespace of their root element.
     *
     * @return the repository row id
     */
    public static Long store(String bpmnResource, String... importResources) throws Exception {
        Connection conn = initDatabase();
        byte[] content = read(bpmnResource);
        Element root = XMLModelUtils.parseXml(new String(content, "UTF-8")).getDocumentElement();
        // Each definition is stored as revision 1, head, with one process; the row id comes from
        // the generated key.
        PreparedStatement st = conn.prepareStatement("INSERT INTO YAO_DEFINITIONS(DEF_ID, DEF_NAME, NO_OF_PROCESSES,"
                + " DEF_CONTENT, AUTHOR, CREATE_TIME, REVISION, HEAD) VALUES(?, ?, 1, ?, 'test', CURRENT_TIMESTAMP, 1, 1)",
                Statement.RETURN_GENERATED_KEYS);
        st.setString(1, root.getAttribute("id"));
        st.setString(2, bpmnResource);
        st.setBytes(3, content);
        st.execute();
        ResultSet rs = st.getGeneratedKeys();
        // Exactly one generated key per insert, so next() is not checked.
        rs.next();
        Long id = rs.getLong(1);
        for (String importResource : importResources) {
            byte[] importContent = read(importResource);
            Element importRoot = XMLModelUtils.parseXml(new String(importContent, "UTF-8")).getDocumentElement();
            // Schemas and WSDL carry targetNamespace, DMN definitions carry namespace; an import
            // with neither gets an empty namespace.
            String namespace = importRoot.hasAttribute("targetNamespace") ? importRoot.getAttribute("targetNamespace")
                    : importRoot.getAttribute("namespace");
            PreparedStatement ist = conn.prepareStatement("INSERT INTO YAO_DEFINITIONS_IMPORTED_ELEMENTS(MAIN_DEF_ID,"
                    + " DEF_ID, DEF_NAME, NAMESPACE, LOCATION, TYPE, ELEMENT_CONTENT, CREATE_TIME)"
                    + " VALUES(?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)");
            ist.setLong(1, id);
            ist.setString(2, importRoot.getAttribute("id"));
            ist.setString(3, importResource);
            ist.setString(4, namespace);
            // LOCATION is the resource path, which deployReplacing matches on.
            ist.setString(5, importResource);
            // TYPE is the namespace URI of the import's root element.
            ist.setString(6, importRoot.getNamespaceURI());
            ist.setBytes(7, importContent);
            ist.execute();
        }
        return id;
    }

    /**
     * Stores the definition and deploys its repository row through the repository service.
     *
     * @return the runtime definition id
     */
    public static Long deploy(String bpmnResource, String... importResources) throws Exception {
        Long repositoryId = store(bpmnResource, importResources);
        // The row is passed to createDefinition as a client gets it from the repository list, not
        // built here.
        for (Map<String, Object> row : BPMEngine.getEngine().getRepositoryService().getBPMNDefinitionListFromRepo()) {
            if (repositoryId.equals(row.get("id"))) {
                return BPMEngine.getEngine().getRepositoryService().createDefinition(row);
            }
        }
        throw new IllegalStateException("not in the repository: " + bpmnResource);
    }

    /**
     * Like deploy, with the placeholder replaced by the value in the stored imported documents,
     * e.g. the localhost port of a service the test publishes in the address of a WSDL.
     *
     * @return the runtime definition id
     */
    public static Long deployReplacing(String placeholder, String value, String bpmnResource, String... importResources) throws Exception {
        // Stored with the original text first; the imports are rewritten before createDefinition
        // reads them.
        Long repositoryId = store(bpmnResource, importResources);
        PreparedStatement st = initDatabase().prepareStatement("UPDATE YAO_DEFINITIONS_IMPORTED_ELEMENTS"
                + " SET ELEMENT_CONTENT = ? WHERE MAIN_DEF_ID = ? AND LOCATION = ?");
        for (String importResource : importResources) {
            // Every occurrence of the placeholder is replaced, in the file as UTF-8.
            st.setBytes(1, new String(read(importResource), "UTF-8").replace(placeholder, value).getBytes("UTF-8"));
            st.setLong(2, repositoryId);
            st.setString(3, importResource);
            st.execute();
        }
        for (Map<String, Object> row : BPMEngine.getEngine().getRepositoryService().getBPMNDefinitionListFromRepo()) {
            if (repositoryId.equals(row.get("id"))) {
                return BPMEngine.getEngine().getRepositoryService().createDefinition(row);
            }
        }
        throw new IllegalStateException("not in the repository: " + bpmnResource);
    }

    /**
     * Starts the processes of a deployed definition.
     *
     * @return the first process instance id
     */
    public static Long start(Long definitionId) {
        // Name and version are fixed; only the definition id varies between tests.
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("id", definitionId);
        request.put("def_name", "test");
        request.put("version", 1);
        request.put("owner", "tester");
        return BPMEngine.getEngine().getProcessService().startProcesses(request);
    }

    public static String processState(Long processInstanceId) {
        return (String) JdbcDao.getDao().getProcessInstanceById(processInstanceId).get("state");
    }

    /**
     * Waits up to the given time for the condition; returns whether it came true.
     */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked at least once, even for a wait of 0, and once more after the
        // deadline passes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Polls every 50 ms, so a condition may be seen up to that much late.
            Thread.sleep(50);
        }
        return true;
    }

}

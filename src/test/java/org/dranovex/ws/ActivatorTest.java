/*
 * Runs the web service Activator inside an embedded Felix framework. The framework uses a
 * temporary storage directory, and the engine's DAO is given an in-memory HSQLDB schema loaded
 * from the web app's init.sql. An ExampleEndPoint is then registered under both service interfaces
 * and followed through publishing, a property change and unregistering. At each stage the test
 * calls the endpoint's SOAP register operation over HTTP and checks the endpoint manager. Two
 * smaller tests check that each ExampleEndPoint keeps the port it was activated with, and that
 * removing a service that was never published returns without throwing.
 */
package org.dranovex.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.dranovex.bpmn.engine.endpoint.ExampleEndPoint;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The web service bundle's activator on Felix; ExampleEndPoint registered as YaoWebService and
 * WSEndPoint is published over SOAP and recorded in the EndPointManager.
 */
class ActivatorTest {

    private static final String URI_PATH = "/dranovex/ws/_1685709515655/_2";

    @Test
    void webServiceIsPublishedAndEndPointRecorded(@TempDir Path storage) throws Exception {
        String port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // endpoint can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        // register() asks the engine for a waiting YAO_END_POINT row: an empty schema answers "no waiting instance"
        Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:osgi-ws", "SA", "");
        try (Statement st = connection.createStatement()) {
            // Whole-line "--" comments are stripped first. The script is then split on a semicolon
            // followed by whitespace up to a newline, so a semicolon inside a line stays part of
            // its statement.
            for (String sql : Files.readString(Path.of("src/main/webapp/META-INF/db/hsqldb/init.sql"))
                    .replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                // Pieces left empty by the stripping or by the final split are skipped.
                if (!sql.isBlank())
                    st.execute(sql);
            }
        }
        // The DAO uses this connection from here on; the finally block closes it through
        // closeDBConnection.
        JdbcDao.getDao().setConnection(connection);

        // The bundle cache goes into the JUnit temporary directory, so each run starts with an
        // empty cache.
        Framework felix = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            Activator activator = new Activator();
            // The Activator is started directly with the system bundle's context, without being
            // installed as a bundle.
            activator.start(context);

            ExampleEndPoint endPoint = new ExampleEndPoint();
            // The endpoint gets its URI and port from these properties before registration, which
            // is when it is published at that address.
            endPoint.activate(context, Map.of("endpoint.uri", URI_PATH, "webservice.port", port));
            ServiceRegistration<?> registration = context.registerService(
                    new String[] { YaoWebService.class.getName(), WSEndPoint.class.getName() }, endPoint, null);
            String address = "http://localhost:" + port + URI_PATH;
            // Publishing is checked by polling the web service manager, which may hold no entry
            // for the path yet when registerService returns.
            awaitPublished();
            // A SOAP reply holding this result shows that the endpoint answers over HTTP at the
            // chosen port and path.
            assertTrue(register(address).contains("<result>no waiting instance</result>"));
            WSEndPoint created = YaoWebService.getEndPointManager().createEndPointObject(URI_PATH);
            assertInstanceOf(ExampleEndPoint.class, created);
            // The manager builds a new instance of the registered class, not the registered object
            // itself.
            assertNotSame(endPoint, created);

            // Changing the properties sends a modified event for the registration; after it, the
            // endpoint must still answer at the same address.
            registration.setProperties(new Hashtable<>(Map.of("modified", "yes")));
            // The poll ends as soon as the map holds any entry for the path.
            awaitPublished();
            assertTrue(register(address).contains("<result>no waiting instance</result>"));
            assertInstanceOf(ExampleEndPoint.class, YaoWebService.getEndPointManager().createEndPointObject(URI_PATH));

            registration.unregister();
            // After unregistering, the published entry and the class known to the endpoint manager
            // are both gone. Nothing listens at the address any more, so the HTTP call fails with
            // an IOException.
            assertNull(YaoWebService.getWebServiceManager().endpointMap.get(URI_PATH));
            assertNull(YaoWebService.getEndPointManager().createEndPointObject(URI_PATH));
            assertThrows(IOException.class, () -> register(address));
            // The Activator is stopped before the framework, mirroring the order in which they
            // were started.
            activator.stop(context);
        } finally {
            felix.stop();
            // Waits up to ten seconds for the framework to shut down. The database connection is
            // closed last, even when an assertion has failed.
            felix.waitForStop(10000);
            JdbcDao.getDao().closeDBConnection();
        }
    }

    @Test
    void serviceKeepsItsOwnPort() {
        ExampleEndPoint own = new ExampleEndPoint();
        own.activate(null, Map.of("webservice.port", "9001"));
        // A second endpoint activated without a port must not change the first one's port, so the
        // port is kept per instance.
        new ExampleEndPoint().activate(null, Map.of());
        assertEquals("9001", own.getPort());
    }

    /** A service with no stored endpoint (not yet published, or publishing failed) is removed quietly. */
    @Test
    void removingAnUnpublishedServiceStopsNothing() {
        ExampleEndPoint unpublished = new ExampleEndPoint();
        // Activating with a null context is enough to give the endpoint its URI. The test passes
        // as long as removeWebService returns without throwing.
        unpublished.activate(null, Map.of("endpoint.uri", "/dranovex/ws/unpublished"));
        YaoWebService.getWebServiceManager().removeWebService(unpublished);
    }

    private static void awaitPublished() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. On timeout it returns silently, and
        // the assertions that follow fail instead.
        for (int i = 0; i < 200 && YaoWebService.getWebServiceManager().endpointMap.get(URI_PATH) == null; i++)
            Thread.sleep(50);
    }

    /** Calls ExampleEndPoint.register over SOAP, as a client would. */
    private static String register(String address) throws IOException, InterruptedException {
        // The envelope uses the SOAP 1.1 namespace, and the operation's namespace must match the
        // endpoint's target namespace for the call to be dispatched.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns:register xmlns:ns=\"http://endpoint.engine.bpmn.dranovex.org/\">"
                + "<user><name>Ann</name><email>ann@example.org</email></user>"
                + "</ns:register></S:Body></S:Envelope>";
        // SOAP 1.1 over HTTP expects a text/xml content type and a SOAPAction header; here the
        // header carries an empty quoted value.
        HttpRequest request = HttpRequest.newBuilder(URI.create(address))
                .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope, StandardCharsets.UTF_8)).build();
        // The body is returned whatever the status code. A refused connection surfaces from send
        // as an IOException.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}

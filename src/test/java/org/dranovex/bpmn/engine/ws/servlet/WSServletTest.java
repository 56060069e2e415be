/*
 * Starts an embedded Jetty server whose context listener registers two web-service endpoints with
 * WSServlet, one call per endpoint, while the context initializes. The listener then collects the
 * mappings of every servlet registration in the context. Because the listener runs inside
 * server.start(), the list is already filled when the assertion runs after stop.
 */
package org.dranovex.bpmn.engine.ws.servlet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/** Endpoints registered one at a time while the context starts each get WSServlet mapped. */
class WSServletTest {

    @Test
    void eachSingleEndpointIsMapped() throws Exception {
        // Filled inside the anonymous listener and read after the server stops, so it has to be
        // created here, outside the callback.
        List<String> mapped = new ArrayList<String>();
        ServletContextHandler handler = new ServletContextHandler();
        handler.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                ServletContext context = event.getServletContext();
                ServletAdapterList adapters = new ServletAdapterList(context);
                for (String pattern : List.of("/ws/a", "/ws/b")) {
                    // Each call passes one adapter, with the pattern as both its name and its URL
                    // pattern, so the test covers repeated single registrations against the same
                    // context.
                    WSServlet.registerWSServlet(adapters.createAdapter(pattern, pattern, WSServlet.createEndpoint(
                            "org.dranovex.bpmn.engine.endpoint.ExampleEndPoint", null)), context);
                }
                // Gathers the mappings of all registered servlets, which is why the assertion uses
                // containsAll rather than an exact match.
                context.getServletRegistrations().values().forEach(reg -> mapped.addAll(reg.getMappings()));
            }
        });
        Server server = new Server();
        server.setHandler(handler);
        // start() fires contextInitialized; stopping right away is enough because only the
        // registrations made during startup are checked.
        server.start();
        server.stop();
        assertTrue(mapped.containsAll(List.of("/ws/a", "/ws/b")), mapped.toString());
    }
}

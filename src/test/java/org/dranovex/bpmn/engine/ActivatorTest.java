/*
 * Starts an embedded Felix framework and drives the engine activator by hand with its bundle
 * context. It checks that a registered Logger service becomes the engine's logger, stays after a
 * property change, and gives way to a DefaultLogger once unregistered. It also checks that
 * stopping the activator closes the DAO connection and clears it.
 */
package org.dranovex.bpmn.engine;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.dranovex.bpmn.engine.log.DefaultLogger;
import org.dranovex.bpmn.engine.log.Logger;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The engine bundle's activator on Felix; a Logger service becomes the engine's logger.
 */
class ActivatorTest {

    @Test
    void loggerServiceIsUsedByTheEngineAndStopClosesTheConnection(@TempDir Path storage) throws Exception {
        // Storage goes to the JUnit temp directory, so no framework cache persists between runs.
        Framework felix = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        felix.start();
        // setProperty returns the previous value, which finally restores so other tests see the
        // property as before.
        String debug = System.setProperty("asaf.debug.output", "true");
        try {
            BundleContext context = felix.getBundleContext();
            Activator activator = new Activator();
            activator.start(context);

            Logger logger = new DefaultLogger();
            ServiceRegistration<Logger> registration = context.registerService(Logger.class, logger, null);
            assertSame(logger, BPMEngine.getEngine().getLogService().getLogger());
            // A modified event must keep the same logger rather than drop it.
            registration.setProperties(new Hashtable<>(Map.of("modified", "yes")));
            assertSame(logger, BPMEngine.getEngine().getLogService().getLogger());
            registration.unregister();
            assertNotSame(logger, BPMEngine.getEngine().getLogService().getLogger());
            assertInstanceOf(DefaultLogger.class, BPMEngine.getEngine().getLogService().getLogger());

            // A fresh in-memory database gives stop() a connection of its own to close.
            Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:osgi-activator", "SA", "");
            JdbcDao.getDao().setConnection(connection);
            activator.stop(context);
            assertTrue(connection.isClosed());
            assertNull(JdbcDao.getDao().getConnection());
        } finally {
            if (debug == null) {
                System.clearProperty("asaf.debug.output");
            } else {
                System.setProperty("asaf.debug.output", debug);
            }
            felix.stop();
            // Waits up to ten seconds, so the framework has stopped before the test returns.
            felix.waitForStop(10000);
        }
    }
}

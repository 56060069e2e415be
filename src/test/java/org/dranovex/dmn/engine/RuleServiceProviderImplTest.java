/*
 * Starts an Apache Felix framework in a temporary storage directory and registers the provider
 * component as a RuleServiceProvider service. It then calls activate and deactivate directly with
 * the framework's bundle context and empty properties. The RuleServiceProviderManager lookup under
 * org.dranovex.dmn.engine must return the component after activate and fail after deactivate. The
 * framework is stopped in finally so a failed assertion still shuts it down.
 */
package org.dranovex.dmn.engine;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import javax.rules.ConfigurationException;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The component's activate registers the provider as org.dranovex.dmn.engine, deactivate
 * deregisters it (called here the way the component runtime would, with Felix's context).
 */
class RuleServiceProviderImplTest {

    @Test
    void activateRegistersAndDeactivateDeregisters(@TempDir Path storage) throws Exception {
        // Storage goes in the JUnit temp directory, so the framework's bundle cache is removed
        // with it after the test.
        Framework felix = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            RuleServiceProviderImpl component = new RuleServiceProviderImpl();
            // The service is registered before activate and unregistered only after deactivate, so
            // activate and deactivate run while the service is registered.
            ServiceRegistration<RuleServiceProvider> registration = context.registerService(RuleServiceProvider.class, component, null);
            component.activate(context, Map.of());
            assertInstanceOf(RuleServiceProviderImpl.class, RuleServiceProviderManager.getRuleServiceProvider("org.dranovex.dmn.engine"));
            component.deactivate(context, Map.of());
            registration.unregister();
            // Once deregistered, the lookup throws ConfigurationException rather than returning
            // null.
            assertThrows(ConfigurationException.class, () -> RuleServiceProviderManager.getRuleServiceProvider("org.dranovex.dmn.engine"));
        } finally {
            felix.stop();
            // Waits at most 10000 ms for the framework to finish stopping.
            felix.waitForStop(10000);
        }
    }
}
